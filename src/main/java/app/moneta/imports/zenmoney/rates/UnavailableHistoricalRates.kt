/*
 * Implements the rates loader with no data source: every call ignores its currencies, quote and
 * dates and returns Unavailable.
 */
package app.moneta.imports.zenmoney.rates

import app.moneta.core.model.money.CurrencyCode
import kotlinx.datetime.LocalDate

/** [HistoricalRatesLoader] that always reports currency conversion as unavailable. */
object UnavailableHistoricalRates : HistoricalRatesLoader {
    override suspend fun loadHistory(
        currencies: Set<CurrencyCode>,
        quote: CurrencyCode,
        from: LocalDate,
        to: LocalDate,
    ): RatesLoadResult = RatesLoadResult.Unavailable
}
