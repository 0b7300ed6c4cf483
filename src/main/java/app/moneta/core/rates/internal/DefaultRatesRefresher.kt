package app.moneta.core.rates.internal

import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.rate.RateSource
import app.moneta.core.rates.RatesCalendar
import app.moneta.core.rates.RatesRefresher
import app.moneta.core.rates.RefreshResult
import app.moneta.core.rates.TrackedCurrencies
import app.moneta.core.rates.source.MarketRatesSource
import app.moneta.core.rates.source.OfficialRatesSource
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus

/**
 * Refreshes the rates of the tracked currencies. A refresh runs in three phases:
 *
 * 1. **Official snapshot.** The latest official snapshot is fetched and its rates for the
 *    tracked currencies are stored.
 * 2. **Pending MARKET replacement.** For the currencies the snapshot covered, market rates
 *    stored within [MARKET_LOOKBACK] are replaced by official rates from the earliest such
 *    market rate up to today.
 * 3. **Market patch.** Every tracked currency the snapshot did not cover gets its latest
 *    market rate.
 */
internal class DefaultRatesRefresher(
    private val official: OfficialRatesSource,
    private val market: MarketRatesSource,
    private val store: RateStore,
    private val tracked: TrackedCurrencies,
    private val clock: Clock,
) : RatesRefresher {

    /**
     * Serializes both entry points so completed and store writes never interleave.
     */
    private val mutex = Mutex()

    /**
     * Date and currencies of the last pass that got a rate for every currency without an
     * official failure. Failed or partial passes never set this.
     */
    private var completed: Pair<LocalDate, Set<CurrencyCode>>? = null

    override suspend fun refresh(): RefreshResult = mutex.withLock {
        download(tracked.observe().first())
    }

    override suspend fun refreshIfStale(): RefreshResult = mutex.withLock {
        val currencies = tracked.observe().first()
        val today = RatesCalendar.today(clock)
        val alreadyCompleted = completed.let {
            // Counts only for today and only if the set covers every currency tracked now, so a
            // newly tracked currency forces a download.
            it != null && it.first == today && it.second.containsAll(currencies)
        }
        // Also up to date when every currency already has a non-market rate stored for today.
        val recovered = currencies.all { currency ->
            store.stored(currency, today, today).any { it.source != RateSource.MARKET }
        }
        // An empty set is never reported UpToDate; download then returns NothingToTrack.
        if (currencies.isNotEmpty() && (alreadyCompleted || recovered)) return@withLock RefreshResult.UpToDate
        download(currencies)
    }

    private suspend fun download(currencies: Set<CurrencyCode>): RefreshResult {
        if (currencies.isEmpty()) return RefreshResult.NothingToTrack

        val today = RatesCalendar.today(clock)
        val officialCurrencies = mutableSetOf<CurrencyCode>()
        var snapshotDate: LocalDate? = null
        var failure: Throwable? = null

        // Official snapshot first, keeping only the tracked currencies.
        try {
            val snapshot = official.latest()
            snapshotDate = snapshot.date
            val snapshotRates = snapshot.rates.filter { it.currency in currencies }
            // Both bounds are the snapshot date, a one-day range.
            store.applyOfficial(snapshotRates, snapshot.date, snapshot.date)
            officialCurrencies += snapshotRates.map { it.currency }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failure = e
        }

        // Replace market rates stored earlier for the officially covered currencies.
        if (officialCurrencies.isNotEmpty()) {
            try {
                replacePendingMarket(officialCurrencies, today)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Keep the stored market rates; this does not fail the refresh.
            }
        }

        // Market rates for the currencies the snapshot did not cover.
        val marketCurrencies = mutableSetOf<CurrencyCode>()
        var marketFailure: Throwable? = null
        // If the snapshot failed, officialCurrencies is empty, so every tracked currency falls
        // back to a market rate.
        for (currency in currencies - officialCurrencies) {
            try {
                store.writeMarket(market.latest(currency))
                marketCurrencies += currency
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                marketFailure = e
            }
        }

        // A market failure leaves a currency uncovered, so the sum falls short and completed stays
        // unchanged. An official failure blocks it even when market rates filled every gap.
        if (failure == null && officialCurrencies.size + marketCurrencies.size == currencies.size) {
            completed = today to currencies
        }
        if (officialCurrencies.isEmpty() && marketCurrencies.isEmpty()) {
            // Failed only when no currency got a rate, and the official failure takes precedence
            // over a market one.
            return RefreshResult.Failed(failure ?: marketFailure ?: IllegalStateException("No rates"))
        }
        return RefreshResult.Updated(
            snapshotDate,
            officialCurrencies,
            marketCurrencies,
            currencies - officialCurrencies - marketCurrencies,
            failure,
        )
    }

    private suspend fun replacePendingMarket(officialCurrencies: Set<CurrencyCode>, today: LocalDate) {
        val lookback = today.minus(MARKET_LOOKBACK)
        val pending = officialCurrencies.mapNotNull { currency ->
            store.stored(currency, lookback, today).firstOrNull { it.source == RateSource.MARKET }
        }
        if (pending.isEmpty()) return
        val start = pending.minOf { it.date }
        // One range request covers every pending currency from the earliest start. A currency
        // whose market rate is newer is therefore re-applied from that earlier date too.
        val quotes = official.range(pending.map { it.base }.toSet(), start, today)
        store.applyOfficial(quotes, start, today)
    }

    private companion object {
        val MARKET_LOOKBACK: DatePeriod = DatePeriod(days = 92)
    }
}
