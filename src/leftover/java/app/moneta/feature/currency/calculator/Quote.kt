/*
 * Pairs a fixed-decimal value with an optional rate source and bank flag.
 */
package app.moneta.feature.currency.calculator

import app.moneta.core.model.money.FixedDecimal
import app.moneta.core.model.rate.RateSource

internal data class Quote(
    val value: FixedDecimal,
    val source: RateSource?,
    val bank: Boolean,
)
