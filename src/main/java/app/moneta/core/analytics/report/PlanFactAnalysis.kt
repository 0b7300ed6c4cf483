/*
 * Builds a plan-versus-actual report over the months ending at the period's last month, starting
 * SHOWN_MONTHS - 1 months earlier. Each month's budget envelopes become a per-category map of
 * (allocated, spent). These maps are turned into one row per category, sorted by total spending,
 * plus per-month totals. It returns BudgetNotStarted when no ledger exists for the current month.
 */
@file:JvmName("PlanFactReportKt")

package app.moneta.core.analytics.report

import app.moneta.core.analytics.AnalyticsBook
import app.moneta.core.analytics.AnalyticsPeriod
import app.moneta.core.analytics.plusMonths
import app.moneta.core.budget.BudgetLedger
import app.moneta.core.budget.BudgetMonth
import app.moneta.core.model.category.CategoryId

import kotlinx.datetime.YearMonth

private const val SHOWN_MONTHS = 4
private const val STABLE_OVERSPENDING = 3

fun AnalyticsBook.planFact(period: AnalyticsPeriod): PlanFactReport {
    val current = period.lastMonth
    val budget = ledger(current) ?: return PlanFactReport.BudgetNotStarted
    val months = monthRange(current.plusMonths(-(SHOWN_MONTHS - 1)), current)

    // план/факт по каждой колонке и каждой категории
    val perMonth = months.map { month ->
        val byCategory = mutableMapOf<CategoryId, Pair<Long, Long>>()
        when (val monthState = budget.month(month)) {
            is BudgetMonth.Active -> for (envelope in monthState.envelopes) {
                // Activity is negated so that outflows count as positive spending. If a category
                // appears twice in one month, the later envelope overwrites the earlier one.
                byCategory[envelope.categoryId] = envelope.allocated.total.amountMinor to
                    -envelope.activity.total.amountMinor
            }
            is BudgetMonth.BeforeStart -> for (envelope in monthState.envelopes) {
                byCategory[envelope.categoryId] = envelope.allocated.total.amountMinor to
                    -envelope.activity.total.amountMinor
            }
        }
        byCategory
    }

    val envelopes = perMonth
        .flatMap { it.keys }
        .toSet()
        .mapNotNull { categoryId ->
            val values = perMonth.map { it[categoryId] ?: (0L to 0L) }
            // A category missing from a month counts as (0, 0) there, and rows that are zero in
            // every month are dropped.
            if (values.all { it.first == 0L && it.second == 0L }) return@mapNotNull null

            val cells = months.indices.map { index ->
                planFactCell(this, months[index], values[index].first, values[index].second)
            }
            // A null ratio (no plan) never counts as overspent. For example, spending 1200 against
            // a plan of 1000 gives 1.2 and counts.
            val overspentMonths = cells.count { (it.spentRatio ?: 0.0) > 1.0 }
            // Months that have not yet ended are left out of the average, so a partly spent
            // current month does not pull it down. With no completed months, the average is 0.
            val completed = cells.filter { !it.isPartial }.map { it.spent.amountMinor }
            EnvelopePlanFact(
                categoryId = categoryId,
                cells = cells,
                overspentMonths = overspentMonths,
                isStableOverspending = overspentMonths >= STABLE_OVERSPENDING,
                averageSpent = money(if (completed.isEmpty()) 0L else roundDiv(completed.sum(), completed.size)),
                allocatedLast = cells.last().allocated, // план последнего месяца
            )
        }
        .sortedWith { a, b ->
            compareValues(b.cells.sumOf { it.spent.amountMinor }, a.cells.sumOf { it.spent.amountMinor })
        }

    // Totals sum every category's map, including the all-zero ones dropped from the rows.
    val totals = months.indices.map { index ->
        val month = months[index]
        val allocated = perMonth[index].values.sumOf { it.first }
        val spent = perMonth[index].values.sumOf { it.second }
        planFactCell(this, month, allocated, spent)
    }
    return PlanFactReport.Ready(months, envelopes, totals)
}

private fun planFactCell(book: AnalyticsBook, month: YearMonth, allocated: Long, spent: Long): PlanFactCell =
    PlanFactCell(
        month = month,
        allocated = book.money(allocated),
        spent = book.money(spent),
        spentRatio = if (allocated > 0) spent.toDouble() / allocated else null,
        isPartial = month.lastDay > book.today, // месяц ещё не закончился
    )
