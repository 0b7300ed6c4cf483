package app.moneta.core.analytics.report

import app.moneta.core.model.money.Money
import kotlinx.datetime.DayOfWeek

/** Средняя трата по одному дню недели. */
public data class WeekdayAverage(
    val dayOfWeek: DayOfWeek,
    val average: Money,
    /** День — максимум недели. */
    val isMax: Boolean,
)
