/*
 * Computes chart geometry: tangents for a smooth curve through points that never overshoots local
 * extremes, the point index nearest a touch, and rounded axis ticks. niceTicks tries steps in
 * increasing order and keeps the first that fits within the maximum interval count; startOf and
 * intervalsOf both align the grid start down to a multiple of that step.
 */
package app.moneta.core.designsystem.chart

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sign

private const val MAX_INTERVALS = 5
private const val MIN_INTERVALS = 2

/**
 * Монотонный кубический сплайн.
 * Касательные строятся так, чтобы кривая не выбегала за локальные экстремумы (не было «петель»).
 */
@Suppress("MagicNumber")
internal fun monotoneCubicTangents(
    xs: FloatArray,
    ys: FloatArray,
): FloatArray {
    require(xs.size == ys.size)
    val n = xs.size
    if (n < 2) return FloatArray(n)
    val secants = FloatArray(n - 1)
    val dx = FloatArray(n - 1)
    for (i in 0 until n - 1) {
        dx[i] = xs[i + 1] - xs[i]
        secants[i] = (ys[i + 1] - ys[i]) / dx[i]
    }
    val t = FloatArray(n)
    for (i in 1 until n - 1) {
        val left = secants[i - 1]
        val right = secants[i]
        // A sign change or a flat segment marks a local extremum, so the tangent there is zero to
        // stop the curve from overshooting.
        if (left * right <= 0f) {
            t[i] = 0f
        } else {
            val w1 = dx[i]
            val w2 = dx[i - 1]
            // Averages the neighbouring secants, each weighted by the opposite interval, and caps
            // the result at twice either secant.
            t[i] = sign(right) * min(abs(left) * 2f, min(abs(right) * 2f, abs((w1 * left + w2 * right) / (w2 + w1))))
        }
    }
    if (n > 2) {
        // The end tangent is extrapolated from the two nearest secants and becomes zero if its
        // sign disagrees with the end secant.
        var pred = secants[0] * (1f + dx[0] / (dx[0] + dx[1])) - secants[1] * dx[0] / (dx[0] + dx[1])
        t[0] = if (pred * secants[0] <= 0f) 0f else sign(secants[0]) * min(abs(pred), abs(secants[0]) * 2f)
        pred = secants[n - 2] * (1f + dx[n - 2] / (dx[n - 2] + dx[n - 3])) - secants[n - 3] * dx[n - 2] / (dx[n - 2] + dx[n - 3])
        t[n - 1] = if (pred * secants[n - 2] <= 0f) 0f else sign(secants[n - 2]) * min(abs(pred), abs(secants[n - 2]) * 2f)
    } else {
        t[0] = secants[0]
        t[1] = secants[0]
    }
    return t
}

/** Индекс точки размещённого ряда, ближайшей к x касания, в пределах 0..pointCount-1. */
internal fun nearestPointIndex(
    touchX: Float,
    startOffsetPx: Float,
    spacingPx: Float,
    pointCount: Int,
): Int = (((touchX - startOffsetPx) / spacingPx + 0.5f).toInt()).coerceIn(0, pointCount - 1)

/**
 * Круглый шаг сетки (1, 2, 5, затем 1, 2, 2.5, 5 × 10ⁿ) и метки от начала сетки с этим шагом:
 * не больше [MAX_INTERVALS] интервалов, не меньше [MIN_INTERVALS].
 */
internal fun niceTicks(
    min: Long,
    max: Long,
): List<Long> {
    // This keeps the range non-empty when max is not above min.
    val upper = maxOf(max, min + 1L)
    val steps =
        generateSequence(1L) { it * 10L }.flatMap { magnitude ->
            if (magnitude == 1L) sequenceOf(1L, 2L, 5L)
            else sequenceOf(magnitude, magnitude * 2L, magnitude * 5L / 2L, magnitude * 5L)
        }
    // For example, with min 0 and max 13, step 1 gives 13 intervals, 2 gives 7 and 5 gives 3, so
    // the ticks are 0, 5, 10, 15.
    val step = steps.first { intervalsOf(upper, min, it) <= MAX_INTERVALS }
    val start = startOf(min, step)
    // With min 0 and max 1, step 1 covers the range in one interval, which is raised to two,
    // giving 0, 1, 2.
    val count = intervalsOf(upper, min, step).coerceAtLeast(MIN_INTERVALS.toLong())
    return (0L..count).map { start + it * step }
}

private fun startOf(
    min: Long,
    step: Long,
): Long = if (min < 0L) -((-min + step - 1L) / step) * step else (min / step) * step

private fun intervalsOf(
    upper: Long,
    min: Long,
    step: Long,
): Long = (upper - startOf(min, step) + step - 1L) / step
