package app.moneta.core.designsystem.chart

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

import kotlin.math.roundToInt

/**
 * Measures the first child with its minimum constraints reset to zero and places it beside the
 * scrub marker, clamped to the layout bounds.
 */
internal class ScrubMeasurePolicy(
    private val markerX: Float,
    private val anchorY: Float,
    private val plotBottom: Float,
) : MeasurePolicy {

    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        // Zero minimums let the child keep its natural size instead of being stretched to the
        // layout's minimum.
        val placeable = measurables.firstOrNull()?.measure(constraints.copy(minWidth = 0, minHeight = 0))
            ?: return layout(constraints.maxWidth, constraints.maxHeight) {}

        val tooltipH = placeable.height

        // Prefer placing the box to the right of the tapped point (callout style);
        // flip to the left when it would overflow the right edge.
        val gapPx = TooltipGap.toPx()
        val xRight = markerX + gapPx
        val xLeft = markerX - gapPx - placeable.width
        // Example: marker 300, gap 8, width 100, max 360. The right side would end at 408, so x
        // flips to 192.
        val x = if (xRight + placeable.width <= constraints.maxWidth) xRight else xLeft

        // Place the box below the anchor point; flip above it when it would pass the plot's
        // bottom edge.
        val gapAbovePx = TooltipAnchorGap.toPx()
        val yBelow = anchorY + gapAbovePx
        val yAbove = anchorY - gapAbovePx - tooltipH
        val y = if (yBelow + tooltipH <= plotBottom) yBelow else yAbove

        // coerceAtLeast(0) keeps the range valid when the child is wider than the layout, which
        // then pins it to 0.
        val clampedX = x.roundToInt().coerceIn(0, (constraints.maxWidth - placeable.width).coerceAtLeast(0))
        val clampedY = y.roundToInt().coerceIn(0, (constraints.maxHeight - tooltipH).coerceAtLeast(0))

        return layout(constraints.maxWidth, constraints.maxHeight) {
            placeable.place(clampedX, clampedY)
        }
    }
}
