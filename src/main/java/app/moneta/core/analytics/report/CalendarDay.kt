package app.moneta.core.analytics.report

import app.moneta.core.model.money.Money
import kotlinx.datetime.LocalDate

/** День календаря трат. */
data class CalendarDay(
    val date: LocalDate,
    /** Сумма трат дня. */
    val amount: Money,
    val level: HeatLevel,
    val isFuture: Boolean,
)
