package app.moneta.core.rates.internal

import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.FixedDecimal
import app.moneta.core.model.rate.ExchangeRate
import app.moneta.core.model.rate.ExchangeRateId
import app.moneta.core.model.rate.ExchangeRateInput
import app.moneta.core.model.rate.RateSource
import app.moneta.core.model.repository.ExchangeRateRepository
import app.moneta.core.rates.RatesCalendar
import app.moneta.core.rates.source.FetchedRate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.LocalDate

/**
 * The single writer of exchange rates for the rate domain: the merge policy (via [RateMergePolicy])
 * is applied in one place, and every write runs under one [Mutex] so concurrent market, server and
 * manual writes do not interleave. In [applyOfficial] every UPSERT lands before any stale MARKET row
 * is removed.
 */
internal class RateStore(
  private val repository: ExchangeRateRepository,
) {

  /** Serializes all rate-domain writes. */
  private val lock = Mutex()

  /** Stored AMD rows for [currency] in [from]..[to] (a snapshot the caller merges against). */
  suspend fun stored(currency: CurrencyCode, from: LocalDate, to: LocalDate) =
    repository.observeRates(currency, RatesCalendar.AMD, from, to).first()

  /** Persist one MARKET point if the merge policy allows it. */
  suspend fun writeMarket(rate: FetchedRate) = lock.withLock {
    // Only the first stored row for that date is weighed; it is null when nothing is stored.
    val existing = stored(rate.currency, rate.date, rate.date).firstOrNull()
    if (RateMergePolicy.shouldWrite(existing, rate.perUnit, RateSource.MARKET)) {
      repository.upsert(rate.toInput(RateSource.MARKET))
    }
  }

  /** Persist one server-fed point if the merge policy allows it. */
  suspend fun writeServer(date: LocalDate, currency: CurrencyCode, perUnit: FixedDecimal, source: RateSource) = lock.withLock {
    val rate = stored(currency, date, date).firstOrNull()
    if (RateMergePolicy.shouldWrite(rate, perUnit, source)) {
      repository.upsert(ExchangeRateInput(date = date, base = currency, quote = RatesCalendar.AMD, rate = perUnit, source = source))
    }
  }

  /**
   * Record the user's manual override. MANUAL is written unconditionally, without consulting the
   * merge policy. Returns the row id.
   */
  suspend fun writeManual(currency: CurrencyCode, date: LocalDate, perUnit: FixedDecimal): ExchangeRateId = lock.withLock {
    repository.upsert(
      ExchangeRateInput(date = date, base = currency, quote = RatesCalendar.AMD, rate = perUnit, source = RateSource.MANUAL),
    )
  }

  /**
   * Remove a stored MANUAL override at the exact currency and date. `false` when no MANUAL row exists.
   */
  suspend fun deleteManual(currency: CurrencyCode, date: LocalDate): Boolean = lock.withLock {
    // Other sources stored on the same date are left untouched.
    val manual = stored(currency, date, date).firstOrNull { it.source == RateSource.MANUAL }
    if (manual == null) {
      false
    } else {
      repository.delete(manual.id)
      true
    }
  }

  /**
   * Apply the official CBA pass: UPSERT every in-window CBA point the merge policy allows, then delete
   * each MARKET row on/before the newest official date that CBA did not cover. Only MARKET rows are
   * deleted. Returns the number of CBA rows upserted.
   */
  suspend fun applyOfficial(rows: List<FetchedRate>, from: LocalDate, to: LocalDate): Int = lock.withLock {
    val inputs = mutableListOf<ExchangeRateInput>()
    val toDelete = mutableListOf<ExchangeRate>()
    // Points outside from..to are dropped first, so the single stored() snapshot below covers
    // every date looked up in storedByDate.
    for ((currency, group) in rows.filter { it.date in from..to }.groupBy { it.currency }) {
      // The snapshot is read once per currency under the lock, so merge and delete decisions share
      // one consistent view.
      val storedByDate = stored(currency, from, to).associateBy { it.date }
      val officialDates = group.map { it.date }.toSet()
      // groupBy never yields an empty group, so max() cannot throw here.
      val newestOfficial = officialDates.max()
      for (point in group) {
        if (RateMergePolicy.shouldWrite(storedByDate[point.date], point.perUnit, RateSource.CBA)) {
          inputs += point.toInput(RateSource.CBA)
        }
      }
      // Example: official points on days 3 and 4 and MARKET rows on days 2, 3 and 5. Day 2 is
      // deleted. Day 3 is excluded because it is an official date. Day 5 is kept because it is
      // newer than the newest official date.
      toDelete += storedByDate.values.filter { it.source == RateSource.MARKET && it.date <= newestOfficial && it.date !in officialDates }
    }
    repository.upsertAll(inputs)
    toDelete.forEach { repository.delete(it.id) }
    // Counts upserted rows only, not deletions. An empty or fully out-of-window rows list gives 0
    // and deletes nothing.
    inputs.size
  }

  private fun FetchedRate.toInput(source: RateSource): ExchangeRateInput =
    ExchangeRateInput(date = date, base = currency, quote = RatesCalendar.AMD, rate = perUnit, source = source)
}
