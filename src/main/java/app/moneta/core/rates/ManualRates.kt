package app.moneta.core.rates

import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.FixedDecimal
import app.moneta.core.model.rate.ExchangeRateId
import kotlinx.datetime.LocalDate

/**
 * Manual entry and deletion of exchange rates.
 */
public interface ManualRates {

    /**
     * Enters the rate [perUnit] for [currency] on [date].
     * Returns the ID of the stored rate.
     */
    public suspend fun set(currency: CurrencyCode, date: LocalDate, perUnit: FixedDecimal): ExchangeRateId

    /**
     * Deletes the rates for ([currency], [date]) and returns the resulting [HistoryResult], or null
     * when no manual rate was stored there.
     */
    public suspend fun clear(currency: CurrencyCode, date: LocalDate): HistoryResult?
}
