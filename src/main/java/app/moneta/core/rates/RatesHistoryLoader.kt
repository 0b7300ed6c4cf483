package app.moneta.core.rates

import app.moneta.core.model.money.CurrencyCode
import kotlinx.datetime.LocalDate

/**
 * Loads the official rate history of [currencies] between [from] and [to], reporting
 * progress through [onProgress].
 */
interface RatesHistoryLoader {
    /**
     * Callers that need no progress reports may omit onProgress.
     */
    suspend fun load(
        currencies: Set<CurrencyCode>,
        from: LocalDate,
        to: LocalDate,
        onProgress: (HistoryProgress) -> Unit = {},
    ): HistoryResult
}
