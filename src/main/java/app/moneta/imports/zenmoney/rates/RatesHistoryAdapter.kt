/*
 * Bridges the shared rates history loader to this module's interface by requesting the currencies
 * plus the quote currency over the date range and reducing the outcome to Loaded or Unavailable.
 */
package app.moneta.imports.zenmoney.rates

import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.rates.RatesHistoryLoader
import kotlinx.datetime.LocalDate

/** Adapts the shared [RatesHistoryLoader] to this module's [HistoricalRatesLoader]. */
class RatesHistoryAdapter(
    private val history: RatesHistoryLoader,
) : HistoricalRatesLoader {
    override suspend fun loadHistory(
        currencies: Set<CurrencyCode>,
        quote: CurrencyCode,
        from: LocalDate,
        to: LocalDate,
    ): RatesLoadResult {
        // Adding the quote to the set means its history is loaded too, and a quote already among
        // the currencies is not requested twice.
        val allCodes = currencies + quote
        val result = history.load(currencies = allCodes, from = from, to = to)
        // Only an empty failed collection gives Loaded; any entry in it makes the whole result
        // Unavailable.
        return if (result.failed.isEmpty()) RatesLoadResult.Loaded else RatesLoadResult.Unavailable
    }
}
