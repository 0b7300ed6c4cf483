/*
 * Ranks single operations of one kind within the period, capped at today, and reports each one's
 * share of the period total.
 */
package app.moneta.core.analytics.report

import app.moneta.core.analytics.AnalyticsBook
import app.moneta.core.analytics.AnalyticsFlow
import app.moneta.core.analytics.AnalyticsPeriod
import app.moneta.core.analytics.FlowType
import app.moneta.core.analytics.clip

import kotlinx.datetime.yearMonth

/**
 * «Что ушло больше всего». Свертка по ОПЕРАЦИЯМ (не по категориям).
 * Порядок: по сумме, больше выше; внутри одной суммы — по дате, новее выше;
 * затем по id операции.
 */
public fun AnalyticsBook.top(
    period: AnalyticsPeriod,
    kind: TopKind = TopKind.EXPENSES,
    excludeRecurring: Boolean = false,
    limit: Int = 10,
): TopReport {
    // The clip caps the period end at today, and only clip.through serves as the upper bound
    // below.
    val clip = period.clip(today)
    // Months from the period start through the clip month are gathered, months without data add
    // nothing, and the date filter drops days outside the range.
    val flows = monthRange(period.from.yearMonth, clip.through.yearMonth)
        .flatMap { byMonth[it]?.flows.orEmpty() }
        .filter { it.date >= period.from && it.date <= clip.through }
        .filter {
            when (kind) {
                TopKind.EXPENSES -> it.type == FlowType.EXPENSE
                // Переносы в сбережения доходом не считаются.
                TopKind.INCOMES -> it.type == FlowType.INCOME && !it.isSavingsTransfer
            }
        }
    // The expense total comes from periodSpend rather than from these flows. The income total sums
    // the flows before excludeRecurring is applied, so excluded recurring income still counts.
    val total = when (kind) {
        // Суммы — в минорных единицах.
        TopKind.EXPENSES -> periodSpend(period, null).values.sum()
        TopKind.INCOMES -> flows.sumOf { it.amount.amountMinor }
    }
    val taken = flows
        .filter { !excludeRecurring || it.recurring == null }
        .sortedWith(
            compareByDescending<AnalyticsFlow> { it.amount.amountMinor }
                .thenByDescending { it.date }
                .thenBy { it.operationId.toString() },
        )
        .take(limit)
    // Share is amount over total, so 3000 of 12000 gives 0.25, and a total of zero or less gives
    // null.
    val rows = taken.mapIndexed { i, f ->
        TopOperation(
            rank = i + 1,
            flow = f,
            share = if (total > 0) f.amount.amountMinor.toDouble() / total else null,
        )
    }
    // Only the taken rows are summed, so topSum over total gives the top-N fraction.
    val shownSum = taken.sumOf { it.amount.amountMinor }
    return TopReport(clip, money(total), money(shownSum), rows)
}
