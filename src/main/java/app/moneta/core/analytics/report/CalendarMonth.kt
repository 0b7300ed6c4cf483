package app.moneta.core.analytics.report

import app.moneta.core.model.money.Money
import kotlinx.datetime.YearMonth

/** Календарь трат одного месяца. */
data class CalendarMonth(
    val month: YearMonth,
    val days: List<CalendarDay>,
    /** Границы уровней. */
    val thresholds: List<Money>,
    val max: Money,
)
