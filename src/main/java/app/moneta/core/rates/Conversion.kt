package app.moneta.core.rates

import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.Money
import app.moneta.core.model.rate.ExchangeRate
import kotlinx.datetime.LocalDate

/**
 * Result of a money conversion by the rates in the DB.
 */
public sealed interface Conversion {

    /** The converted amount [result] and the [rates] it was computed with. */
    public data class Converted(val result: Money, val rates: List<ExchangeRate>) : Conversion

    /** No rate for [currency] on [date]. */
    public data class MissingRate(val currency: CurrencyCode, val date: LocalDate) : Conversion
}
