package app.moneta.feature.currency.calculator

import app.moneta.core.model.money.CurrencyCode

/**
 * One board row: a currency, its rate sub-line, the formatted amount in it, and whether it
 * is enabled.
 */
data class CalcRow(
    val currency: CurrencyCode,
    val sub: String,
    val amount: String?,
    val enabled: Boolean,
)
