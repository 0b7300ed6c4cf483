package app.moneta.core.designsystem.chart

/**
 * One group of bars sharing an x slot. [values] are the group's bars.
 */
data class BarGroup(
    val label: String,
    val values: List<Long>,
    val partial: Boolean = false,
)
