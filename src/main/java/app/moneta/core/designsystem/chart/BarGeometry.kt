package app.moneta.core.designsystem.chart

import kotlin.ranges.coerceAtLeast

/** Layout the bars draw with. [stepPx] is one bar slot; [y] maps a value onto the plot between [plotBottomPx] and [plotTopPx]. */
internal data class BarGeometry(
    val stepPx: Float,
    val plotTopPx: Float,
    val plotBottomPx: Float,
    val hi: Long,
) {
    /**
     * hi is floored at 1 so an hi of zero never divides by zero; value equal to hi maps to
     * plotTopPx.
     */
    fun y(value: Long): Float =
        plotBottomPx - (value.toFloat() / hi.coerceAtLeast(1) * (plotBottomPx - plotTopPx))
}
