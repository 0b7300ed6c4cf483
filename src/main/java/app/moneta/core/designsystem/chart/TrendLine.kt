package app.moneta.core.designsystem.chart

/** A trend line: the data index it starts at, and its start and end values. */
data class TrendLine(val fromIndex: Int, val start: Double, val end: Double)
