package app.moneta.core.analytics.report

import app.moneta.core.model.money.Money
import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth

/** The reserve of one month. */
data class ReservePoint(
    val month: YearMonth,
    val date: LocalDate,
    /** The money held in savings accounts at [date]. */
    val savings: Money,
    /** The average monthly expense, or absent when no month of history precedes [month]. */
    val averageExpense: Money?,
    /** Months covered by [savings], or absent when the average expense is unknown or not positive. */
    val months: Double?,
    /** Months that formed the average expense; fewer than six means a rough calculation. */
    val monthsUsed: Int,
    /** `true` when the average expense covers fewer than six months. */
    val isRough: Boolean,
)
