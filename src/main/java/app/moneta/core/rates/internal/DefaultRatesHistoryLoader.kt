/*
 * Loads official historical exchange rates for the requested currencies into a RateStore, one
 * calendar-year slice at a time. The date range is clamped to the official history start and to
 * today by the injected clock. A failing slice is recorded and skipped rather than aborting the
 * load, and progress is reported after every slice.
 */
package app.moneta.core.rates.internal

import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.rates.FailedRange
import app.moneta.core.rates.HistoryProgress
import app.moneta.core.rates.HistoryResult
import app.moneta.core.rates.RatesCalendar
import app.moneta.core.rates.RatesHistoryLoader
import app.moneta.core.rates.source.OfficialRatesSource
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.datetime.LocalDate

internal class DefaultRatesHistoryLoader(
    private val official: OfficialRatesSource,
    private val store: RateStore,
    private val clock: Clock,
) : RatesHistoryLoader {

    override suspend fun load(
        currencies: Set<CurrencyCode>,
        from: LocalDate,
        to: LocalDate,
        onProgress: (HistoryProgress) -> Unit,
    ): HistoryResult {
        val requested = currencies - RatesCalendar.AMD
        val start = maxOf(from, RatesCalendar.OFFICIAL_HISTORY_START)
        val end = minOf(to, RatesCalendar.today(clock))
        // Non-null only when the caller asked for dates before official history begins, so the
        // result can report that gap.
        val clampedFrom = if (from < RatesCalendar.OFFICIAL_HISTORY_START) RatesCalendar.OFFICIAL_HISTORY_START else null
        if (requested.isEmpty() || start > end) {
            return HistoryResult(written = 0, withoutRates = emptySet(), failed = emptyList(), notCoveredBefore = clampedFrom)
        }
        // Splits the range into calendar-year slices, so 2021-03-05..2022-02-10 becomes
        // 2021-03-05..2021-12-31 and 2022-01-01..2022-02-10.
        val chunks = (start.year..end.year).map { year -> maxOf(start, LocalDate(year, 1, 1)) to minOf(end, LocalDate(year, 12, 31)) }
        var written = 0
        val covered = mutableSetOf<CurrencyCode>()
        val failed = mutableListOf<FailedRange>()
        var done = 0
        for ((chunkFrom, chunkTo) in chunks) {
            try {
                val rows = official.range(requested, chunkFrom, chunkTo)
                // Counted before filtering, so any currency the source returns marks it as
                // covered.
                covered += rows.map { it.currency }
                val scoped = rows.filter { it.currency in requested }
                written += store.applyOfficial(scoped, chunkFrom, chunkTo)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A chunk can fail; record the affected range and continue with the next slice.
                failed += FailedRange(chunkFrom, chunkTo, error)
            }
            done++
            onProgress(HistoryProgress(done, chunks.size))
        }
        // When every slice failed, nothing shows which currencies lack rates, so the set is left
        // empty.
        val uncovered = if (failed.size == chunks.size) emptySet() else requested - covered
        return HistoryResult(
            written = written,
            withoutRates = uncovered,
            failed = failed,
            notCoveredBefore = clampedFrom,
        )
    }
}
