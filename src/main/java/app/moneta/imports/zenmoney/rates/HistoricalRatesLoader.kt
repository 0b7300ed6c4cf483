package app.moneta.imports.zenmoney.rates

import app.moneta.core.model.money.CurrencyCode
import kotlinx.datetime.LocalDate

/**
 * Loads the historical exchange rates for a set of currencies and reports the outcome as a
 * [RatesLoadResult].
 */
interface HistoricalRatesLoader {
    /**
     * Pull rates for [currencies] and [quote] over [from]..[to]. Returns [RatesLoadResult.Loaded]
     * when every currency could be loaded, [RatesLoadResult.Unavailable] otherwise.
     */
    suspend fun loadHistory(
        currencies: Set<CurrencyCode>,
        quote: CurrencyCode,
        from: LocalDate,
        to: LocalDate,
    ): RatesLoadResult
}
