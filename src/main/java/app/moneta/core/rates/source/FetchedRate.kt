package app.moneta.core.rates.source

import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.FixedDecimal

import kotlinx.datetime.LocalDate

/**
 * One official rate for one currency on one date: [perUnit] is the rate for one unit of
 * [currency], as a fixed-point decimal, never a float.
 */
public data class FetchedRate(
    val currency: CurrencyCode,
    val date: LocalDate,
    val perUnit: FixedDecimal,
)
