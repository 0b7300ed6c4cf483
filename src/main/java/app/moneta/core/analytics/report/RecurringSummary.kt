package app.moneta.core.analytics.report

import app.moneta.core.model.money.Money

/** Recurring items: how many, how many are not regular and their annual cost, how many show a price increase. */
data class RecurringSummary(
    val count: Int,
    val notRegular: Int,
    val notRegularAnnualCost: Money,
    val priceIncreased: Int,
)
