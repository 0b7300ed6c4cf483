package app.moneta.core.analytics.report

import app.moneta.core.analytics.PeriodClip

/** Отчёт по дням недели. */
public data class WeekdayReport(
    val clip: PeriodClip,
    val days: List<WeekdayAverage>,
)
