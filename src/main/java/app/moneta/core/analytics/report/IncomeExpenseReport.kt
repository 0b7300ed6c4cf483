/*
 * Builds the income/expense report for a period: the period totals, one monthly bar per month in a
 * trailing window, and an average savings rate. `totals` sums raw amounts in minor units over a
 * date range, and `values` turns those sums into statement lines. `incomeExpense` calls this pair
 * once for the clipped period and once for each bar, cutting every bar off at `today`.
 */
package app.moneta.core.analytics.report

import app.moneta.core.analytics.AnalyticsBook
import app.moneta.core.analytics.AnalyticsPeriod
import app.moneta.core.analytics.FlowType
import app.moneta.core.analytics.PeriodClip
import app.moneta.core.analytics.clip
import app.moneta.core.analytics.monthsUntil
import app.moneta.core.analytics.plusMonths
import app.moneta.core.analytics.signedExpense
import kotlin.comparisons.minOf
import kotlin.math.max
import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth
import kotlinx.datetime.yearMonth

data class IncomeExpenseReport(
    val clip: PeriodClip,
    val totals: IncomeExpense,
    /** Monthly bars over the clipped range. */
    val months: List<IncomeExpenseMonth>,
    /** Average savings rate; null when it is undefined. */
    val averageSavingsRate: Double?,
    /** The earliest month of the report; null when there is none. */
    val firstMonth: YearMonth?,
)

/**
 * Sums a date range month by month, skipping months that have no entry in `byMonth`.
 */
private fun AnalyticsBook.totals(from: LocalDate, to: LocalDate): Tot {
    val tot = Tot()
    for (month in monthRange(from.yearMonth, to.yearMonth)) {
        val agg = byMonth[month] ?: continue
        // A month lying wholly inside the range reuses its stored aggregates instead of scanning
        // its flows.
        if (from <= month.firstDay && to >= month.lastDay) {
            tot.income += agg.income
            tot.expenseNet += agg.expenseNet
            tot.savingsOut += agg.savingsOut
            tot.savingsBack += agg.savingsBack
            continue
        }
        // Months only partially inside the range are scanned flow by flow.
        for (flow in agg.flows) {
            if (flow.date !in from..to) continue
            tot.expenseNet += flow.signedExpense()
            // The savings checks come first, so a savings transfer of any type other than EXPENSE
            // goes to `savingsBack` and is never counted as income.
            when {
                flow.isSavingsTransfer && flow.type == FlowType.EXPENSE ->
                    tot.savingsOut += flow.amount.amountMinor
                flow.isSavingsTransfer ->
                    tot.savingsBack += flow.amount.amountMinor
                flow.type == FlowType.INCOME ->
                    tot.income += flow.amount.amountMinor
            }
        }
    }
    return tot
}

private fun AnalyticsBook.values(tot: Tot): IncomeExpense {
    // Outgoing savings transfers are taken out of expense: income 1000, expenseNet 700 and
    // savingsOut 200 give expense 500, savings 500 and rate 0.5.
    val expense = tot.expenseNet - tot.savingsOut
    val savings = tot.income - expense
    return IncomeExpense(
        income = money(tot.income),
        expense = money(expense),
        savingsTransfers = money(tot.savingsOut - tot.savingsBack),
        savings = money(savings),
        savingsRate = if (tot.income > 0) savings.toDouble() / tot.income else null,
    )
}

fun AnalyticsBook.incomeExpense(
    period: AnalyticsPeriod,
    windowMonths: Int = 6,
): IncomeExpenseReport {
    val clip = period.clip(today)
    val monthCount = period.from.yearMonth.monthsUntil(period.lastMonth) + 1
    // The chart shows at least `windowMonths` bars ending at the period's last month. A 3-month
    // period with the default 6 gives 6 bars, while a 12-month period gives 12.
    val months = monthRange(
        period.lastMonth.plusMonths(-(max(windowMonths, monthCount) - 1)),
        period.lastMonth,
    ).map { month ->
        val through = minOf(month.lastDay, today)
        IncomeExpenseMonth(
            month = month,
            through = through,
            isPartial = month.lastDay > today,
            values = values(totals(month.firstDay, through)),
        )
    }
    // The average is total savings over total income for finished months only, so a part-month bar
    // does not skew it.
    val complete = months.filterNot { it.isPartial }
    val completeIncome = complete.sumOf { it.values.income.amountMinor }
    val completeSavings = complete.sumOf { it.values.savings.amountMinor }
    return IncomeExpenseReport(
        clip = clip,
        totals = values(totals(period.from, clip.through)),
        months = months,
        averageSavingsRate =
            if (completeIncome > 0) completeSavings.toDouble() / completeIncome else null,
        firstMonth = historyStart?.yearMonth,
    )
}
