package app.moneta.core.designsystem.chart

/**
 * The canvas-to-data mapping of a line chart: data indices to x and values in [lo, hi] to y,
 * with y inverted.
 */
data class LineGeometry(
    val insetPx: Float,
    val spacingPx: Float,
    val plotTopPx: Float,
    val plotBottomPx: Float,
    val lo: Long,
    val hi: Long,
) {
    /** The x of data index [index]: [insetPx] plus [index] steps of [spacingPx]. */
    fun x(index: Int): Float = insetPx + index * spacingPx

    /** The y of [value] within [[lo], [hi]]: higher values are higher on the canvas. */
    fun y(value: Long): Float =
        plotBottomPx - (value - lo).toFloat() / (hi - lo).coerceAtLeast(1).toFloat() * (plotBottomPx - plotTopPx)
}
