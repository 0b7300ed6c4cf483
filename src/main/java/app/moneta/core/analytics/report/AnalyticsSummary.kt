/*
 * Bundles the analytics reports for one period clip into a single immutable value, one field per
 * report, with a flag for a period that has no data.
 */
package app.moneta.core.analytics.report

import app.moneta.core.analytics.PeriodClip

/**
 * Being a data class, equality compares the clip, the flag and every report field.
 */
data class AnalyticsSummary(
    val clip: PeriodClip,
    /** Нет данных в выбранном периоде. */
    val isEmpty: Boolean,
    val pace: PaceReport,
    val trends: TrendsReport,
    val categories: CategoriesReport,
    val incomeExpense: IncomeExpenseReport,
    val capital: CapitalReport,
    val planFact: PlanFactReport,
    val compare: CompareReport,
    val recurring: RecurringSummary,
    val top: TopReport,
    val calendar: CalendarMonth,
    val weekdays: WeekdayReport,
    val reserve: ReserveReport,
)
