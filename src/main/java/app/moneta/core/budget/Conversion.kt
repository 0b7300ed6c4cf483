package app.moneta.core.budget

import app.moneta.core.model.money.FixedDecimal
import app.moneta.core.model.money.Money

/**
 * One converted amount and the rate that produced it. [rate] is null when
 * the amount was already in the main currency.
 */
class Conversion(
    val money: Money,
    val rate: FixedDecimal?,
)
