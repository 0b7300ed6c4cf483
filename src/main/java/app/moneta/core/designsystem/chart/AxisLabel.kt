package app.moneta.core.designsystem.chart

/** One x-axis tick at [index]. */
data class AxisLabel(val index: Int, val text: String)
