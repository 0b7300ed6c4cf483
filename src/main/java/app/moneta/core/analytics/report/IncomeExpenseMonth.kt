package app.moneta.core.analytics.report

import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth

/** One bar of the monthly income/expense chart. */
data class IncomeExpenseMonth(
    val month: YearMonth,
    /** The last day included in [values]. */
    val through: LocalDate,
    /** True when the month is not yet complete. */
    val isPartial: Boolean,
    val values: IncomeExpense,
)
