package app.moneta.core.analytics.report

import app.moneta.core.model.money.Money

import kotlinx.datetime.YearMonth

/**
 * One cell of the plan-vs-fact heatmap: a month's allocation against its spend.
 */
public data class PlanFactCell(
    val month: YearMonth,
    val allocated: Money,
    val spent: Money,
    /** [spent] as a share of [allocated], or null. */
    val spentRatio: Double?,
    /** The in-progress month. */
    val isPartial: Boolean,
)
