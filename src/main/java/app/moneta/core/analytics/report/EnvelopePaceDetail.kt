package app.moneta.core.analytics.report

import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.money.Money

/**
 * Per-envelope monthly pace detail.
 *
 * * [cumulative] — cumulative spend, one entry per day of the period.
 * * [baseCumulative] — cumulative series for the base (lookback) part of the chart.
 * * [baseThroughDay] — base amount carried through the day; null when there is none.
 * * [remaining] — the amount still available in the envelope.
 * * [daysLeft] — days left until the period end.
 */
data class EnvelopePaceDetail(
    val categoryId: CategoryId,
    val allocated: Money,
    val spent: Money,
    val cumulative: List<Money>,
    val baseCumulative: List<Money>,
    val baseThroughDay: Money?,
    val remaining: Money,
    val daysLeft: Int,
)
