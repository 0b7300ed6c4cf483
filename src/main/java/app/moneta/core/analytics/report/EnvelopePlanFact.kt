package app.moneta.core.analytics.report

import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.money.Money

/**
 * History row of the plan-vs-fact analysis for one envelope: one cell per month.
 *
 * * [overspentMonths] — number of months where the envelope was overspent.
 * * [isStableOverspending] — whether overspending is recurring rather than occasional.
 * * [averageSpent] — average spend over the loaded months.
 * * [allocatedLast] — the most recent allocation.
 */
data class EnvelopePlanFact(
    val categoryId: CategoryId,
    val cells: List<PlanFactCell>,
    val overspentMonths: Int,
    val isStableOverspending: Boolean,
    val averageSpent: Money,
    val allocatedLast: Money,
)
