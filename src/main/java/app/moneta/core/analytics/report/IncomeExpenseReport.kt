package app.moneta.core.analytics.report

import app.moneta.core.analytics.PeriodClip
import kotlinx.datetime.YearMonth

/**
 * Income/expense report over [clip]: overall [totals] plus one [IncomeExpenseMonth] bar per month.
 */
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
