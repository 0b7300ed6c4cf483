package app.moneta.core.analytics.report

/**
 * A year of the heat map as twelve months sharing one scale.
 */
data class CalendarYear(
    val year: Int,
    val months: List<CalendarMonth>,
)
