/*
 * Draws a vertical bar chart and small inline trend bars on Compose canvases. BarChart takes the
 * largest value across all groups and the average and turns it into ticks. It measures the tick
 * labels to size a fixed label gutter on the right, then builds one BarGeometry: a pixel step per
 * group, the plot top and floor, and the last tick as the top value. The bars, group labels, tap
 * mapping and scroll-into-view all read that same step, so a column's pixels agree everywhere.
 * Selection comes either from a tap mapped to an index or from the semantics selection, which also
 * queues the column to scroll into view. TrendBars stands alone and scales its bars to its own
 * maximum.
 */
package app.moneta.core.designsystem.chart

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.Radius

/**
 * BarAxisHeight reserves room under the plot floor for the group label row, which is drawn
 * BarLabelGap below the floor.
 */
private val BarPlotTop = 4.dp
private val BarAxisHeight = 22.dp
private val BarLabelGap = 6.dp
private val BarYLabelGap = 6.dp
/**
 * SingleBarWidth and PairBarWidth are caps only: bars shrink below them when 80% of a group's step
 * is narrower.
 */
private val SingleBarWidth = 18.dp
private val PairBarWidth = 16.dp
private val PairGap = 2.dp
private val CompactPairGap = 1.dp
/**
 * Widens the highlight behind a selected multi-value group on each side of its bar cluster.
 */
private val SelectedColumnPadding = 5.dp

/**
 * The shared vertical bar chart. Each [BarGroup] draws its values as side-by-side bars at pixel
 * positions shared with the group label, so labels stay locked to their bars. LTR assumed.
 *
 * One geometry/selection engine with two presentation modes a [compact] flag toggles:
 *  - `compact = false` (the default): a Y-axis label gutter, tick gridlines, a zero baseline when
 *    groups hold several values, and a per-group label row (semibold when selected).
 *  - `compact = true`: a single muted baseline, no gutter/ticks/labels.
 *
 * [yLabel] formats an axis value; [groupDescription] builds each column's accessibility label.
 * Both default to the compact amount formatter.
 */
@Composable
fun BarChart(
    groups: List<BarGroup>,
    colors: List<Color>,
    contentDescription: String,
    modifier: Modifier = Modifier,
    selectedIndex: Int? = null,
    onSelect: ((Int) -> Unit)? = null,
    average: Long? = null,
    height: Dp = 172.dp,
    groupWidth: Dp? = null,
    compact: Boolean = false,
    yLabel: (Long) -> String = ::compactAmountLabel,
    scrollState: ScrollState = rememberScrollState(Int.MAX_VALUE),
    groupDescription: (Int) -> String = { i ->
        "${groups[i].label}: ${groups[i].values.joinToString(", ", transform = yLabel)}"
    },
) {
    val scheme = MonetaTheme.colors
    val labelStyle = MonetaTheme.typography.bodySmall.copy(
        color = scheme.onSurfaceVariant,
        fontFeatureSettings = "tnum",
    )
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current

    // The average is included so its dashed line stays inside the plot. For example, groups [3, 7]
    // and [5] with average 6 give 7; no groups and no average give 0.
    val maxValue = maxOf(
        groups.maxOfOrNull { it.values.maxOrNull() ?: 0L } ?: 0L,
        average ?: 0L,
    )
    // The last tick becomes the geometry's top value. The compact floor of 1 keeps that top
    // positive even when every value is 0.
    val ticks = remember(maxValue, compact) {
        if (compact) listOf(0L, maxOf(maxValue, 1L)) else niceTicks(0L, maxValue)
    }
    val tickLabels = remember(ticks, yLabel) { ticks.map { yLabel(it) } }
    val yAxisWidth = if (compact) {
        0.dp
    } else {
        // The gutter is as wide as the widest measured tick label plus a gap, and it is
        // re-measured only when the labels, style, measurer or density change.
        remember(tickLabels, labelStyle, measurer, density) {
            with(density) { tickLabels.maxOf { measurer.measure(it, labelStyle).size.width }.toDp() } +
                BarYLabelGap
        }
    }

    // Index last picked through the selection semantics, pending a scroll into view.
    var revealIndex by remember { mutableStateOf<Int?>(null) }
    // The tap and semantics lambdas outlive a single recomposition, so they read the newest
    // onSelect through this state instead of capturing a stale one.
    val latestSelect by rememberUpdatedState(onSelect)
    val palette = BarPalette(
        bars = colors,
        surface = scheme.surface,
        grid = scheme.outlineVariant,
        baseline = scheme.outline,
        average = scheme.onSurface,
        selectedColumn = scheme.surfaceContainerHigh,
        selectedLabel = scheme.onSurface,
    )

    // Only the non-compact mode with a select callback exposes per-group selection.
    val selectionModifier = if (onSelect != null && !compact) {
        // Records the picked index for the scroll effect below before forwarding it to the caller.
        Modifier.indexSelection(
            count = groups.size,
            index = selectedIndex,
            describe = groupDescription,
        ) { index ->
            revealIndex = index
            latestSelect?.invoke(index)
        }
    } else {
        Modifier
    }

    BoxWithConstraints(
        modifier
            .height(height)
            .semantics { this.contentDescription = contentDescription }
            .then(selectionModifier),
    ) {
        val totalWidth = maxWidth
        val fillWidth = (totalWidth - yAxisWidth).coerceAtLeast(0.dp)
        // Content grows past the viewport only when groupWidth times the group count is wider. For
        // example, 260dp of fill with 12 groups of 40dp gives 480dp, which makes the chart
        // scrollable.
        val contentWidth = if (groupWidth == null) fillWidth else maxOf(fillWidth, groupWidth * groups.size)
        val scrollable = contentWidth > fillWidth
        // An empty chart gets a step of 0, which avoids dividing by zero. Otherwise each group
        // gets an equal share of the content width, for example 480dp / 12 = 40dp in pixels.
        val stepPx = if (groups.isEmpty()) 0f else with(density) { contentWidth.toPx() } / groups.size
        val plotTopPx = with(density) { (if (compact) 2.dp else BarPlotTop).toPx() }
        // Compact mode keeps only 1dp under the floor for its baseline; full mode leaves
        // BarAxisHeight for the labels.
        val plotBottomPx = with(density) { (height - if (compact) 1.dp else BarAxisHeight).toPx() }
        val layout = BarGeometry(
            stepPx,
            plotTopPx,
            plotBottomPx,
            ticks.last(),
        )
        val viewportPx = with(density) { fillWidth.toPx() }

        // Scroll a newly selected column into view, then clear the pending index.
        if (scrollable) {
            // Column i spans i*step to (i+1)*step in content pixels, and that span is revealed
            // within the viewport width. Clearing revealIndex afterwards makes the effect run once
            // per pick; it is keyed on layout and viewport so a resize re-runs a pending reveal.
            revealIndex?.let { index ->
                LaunchedEffect(index, layout, viewportPx) {
                    scrollState.reveal(index * layout.stepPx, (index + 1) * layout.stepPx, viewportPx)
                    revealIndex = null
                }
            }
        }

        Row(Modifier.fillMaxSize()) {
            // The scroll modifier sits on the bar area only, so the y-label canvas beside it stays
            // fixed while columns and their labels scroll together.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .then(if (scrollable) Modifier.horizontalScroll(scrollState) else Modifier),
                Alignment.TopStart,
            ) {
                Canvas(
                    Modifier
                        .width(contentWidth)
                        .fillMaxHeight()
                        .then(
                            if (onSelect == null) {
                                Modifier
                            } else {
                                // Map a tap's x position to the column under it.
                                Modifier.pointerInput(layout, groups.size) {
                                    detectTapGestures { offset ->
                                        val index = (offset.x / maxOf(layout.stepPx, 1f)).toInt()
                                        if (index in groups.indices) latestSelect?.invoke(index)
                                    }
                                }
                            },
                        ),
                ) {
                    if (compact) {
                        // The line is placed half a dp above the bottom so the 1dp stroke falls
                        // fully inside the canvas.
                        drawLine(
                            palette.grid,
                            Offset(0f, this.size.height - 0.5.dp.toPx()),
                            Offset(this.size.width, this.size.height - 0.5.dp.toPx()),
                            strokeWidth = 1.dp.toPx(),
                        )
                    } else {
                        for (tick in ticks) {
                            val y = layout.y(tick)
                            drawLine(
                                if (tick == 0L && groups.any { it.values.size > 1 }) {
                                    palette.baseline
                                } else {
                                    palette.grid
                                },
                                Offset(0f, y),
                                Offset(this.size.width, y),
                                strokeWidth = 1.dp.toPx(),
                            )
                        }
                    }

                    // Bars are drawn after the gridlines so they cover them. The average line is
                    // drawn after the bars so its dashes stay visible on top.
                    groups.forEachIndexed { index, group ->
                        drawGroup(index, group, selectedIndex, compact, layout, palette)
                    }

                    if (average != null) {
                        val y = layout.y(average)
                        drawLine(
                            palette.average,
                            Offset(0f, y),
                            Offset(this.size.width, y),
                            strokeWidth = 1.5.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(
                                floatArrayOf(5.dp.toPx(), 3.dp.toPx()),
                                0f,
                            ),
                        )
                    }

                    // Labels are drawn in the same scrolling canvas as the bars and centered on
                    // the same step, so they move with their columns.
                    if (!compact) drawGroupLabels(groups, selectedIndex, layout, measurer, labelStyle, palette.selectedLabel)
                }
            }
            if (!compact) {
                Canvas(Modifier.width(yAxisWidth).fillMaxHeight()) {
                    drawYLabels(ticks, tickLabels, measurer, labelStyle) { layout.y(it) }
                }
            }
        }
    }
}

/**
 * Draws one group's bars and, for a selected multi-value group on a non-compact chart, the column
 * highlight behind them. Bars rise from the plot floor. In a partial group the last bar is drawn as a
 * dashed outline instead of a solid fill.
 */
private fun DrawScope.drawGroup(
    index: Int,
    group: BarGroup,
    selectedIndex: Int?,
    compact: Boolean,
    layout: BarGeometry,
    palette: BarPalette,
) {
    // An empty group draws nothing but still takes up its step, so the columns after it keep their
    // positions.
    val count = group.values.size
    if (count == 0) return
    val isSingle = count == 1
    val stepPx = layout.stepPx
    val gapPx = if (isSingle) 0f else (if (compact) CompactPairGap else PairGap).toPx()
    // A single bar is capped at its own width; multi-value columns share the step minus their gaps.
    val barWidthPx = when {
        // Compact bars use 60% of the step for a single bar, or split 76% minus the gaps. Full
        // mode caps them. For example, a 40px step pair with a 2px gap gives min(16, (32 - 2) / 2)
        // = 15px, a 32px cluster, and a start 4px into the step.
        compact -> if (isSingle) 0.6f * stepPx else (0.76f * stepPx - (count - 1) * gapPx) / count
        isSingle -> minOf(SingleBarWidth.toPx(), 0.8f * stepPx)
        else -> minOf(PairBarWidth.toPx(), (0.8f * stepPx - (count - 1) * gapPx) / count)
    }
    val clusterWidth = barWidthPx * count + gapPx * (count - 1)
    val groupStart = index * stepPx + (stepPx - clusterWidth) / 2f
    val isSelected = selectedIndex != null && index == selectedIndex
    // Once anything is selected, every other group is dimmed, with single bars dimmed slightly
    // more.
    val unselectedAlpha = if (selectedIndex != null && !isSelected) {
        if (isSingle) 0.45f else 0.5f
    } else {
        1f
    }

    // The highlight runs from the canvas top to the plot floor, so it covers the whole column
    // height above the label row.
    if (isSelected && !isSingle && !compact) {
        val pad = SelectedColumnPadding.toPx()
        drawPath(
            topRoundedPath(
                groupStart - pad,
                0f,
                clusterWidth + 2 * pad,
                layout.plotBottomPx,
                Radius.sm.toPx(),
            ),
            palette.selectedColumn,
        )
    }

    // The corner radius depends on the mode: 1.5dp in compact mode, 3dp for single bars and 4dp
    // for multi-value bars.
    val cornerPx = if (compact) 1.5.dp.toPx() else if (isSingle) 3.dp.toPx() else 4.dp.toPx()
    for ((vIndex, value) in group.values.withIndex()) {
        // Colors are matched to value position. A short list repeats its last color, and an empty
        // list falls back to gray.
        val color = palette.bars.getOrElse(vIndex) { palette.bars.lastOrNull() ?: Color.Gray }
        val barX = groupStart + vIndex * (barWidthPx + gapPx)
        val barY = layout.y(value)
        val barH = (layout.plotBottomPx - barY)
        // Single and compact bars round all four corners; multi-value bars in full mode round only
        // the top and sit square on the floor.
        val shape = if (isSingle || compact) {
            Path().apply {
                addRoundRect(RoundRect(barX, barY, barX + barWidthPx, barY + barH, CornerRadius(cornerPx)))
            }
        } else {
            topRoundedPath(barX, barY, barWidthPx, barH, cornerPx)
        }
        // The last bar of a partial group becomes a dashed outline. A single bar is first filled
        // with the surface color so gridlines don't show through it. The frame is inset by half
        // the stroke at the top and sides so the dashes stay within the bar's footprint, and the
        // frame's bottom still meets the floor.
        if (group.partial && vIndex == count - 1) {
            if (isSingle) drawPath(shape, palette.surface)
            val stroke = 1.5.dp.toPx()
            val half = stroke / 2f
            val frame = if (isSingle || compact) {
                Path().apply {
                    addRoundRect(
                        RoundRect(
                            barX + half,
                            barY + half,
                            barX + barWidthPx - half,
                            barY + barH,
                            CornerRadius(cornerPx),
                        ),
                    )
                }
            } else {
                topRoundedPath(
                    barX + half,
                    barY + half,
                    barWidthPx - stroke,
                    barH - half,
                    cornerPx,
                )
            }
            drawPath(
                frame,
                color,
                alpha = if (isSingle) 1f else unselectedAlpha,
                style = Stroke(
                    width = stroke,
                    pathEffect = PathEffect.dashPathEffect(
                        floatArrayOf(3.dp.toPx(), 2.dp.toPx()),
                        0f,
                    ),
                ),
            )
        } else {
            drawPath(shape, color, alpha = unselectedAlpha)
        }
    }
}

private fun topRoundedPath(x: Float, y: Float, width: Float, height: Float, radius: Float): Path {
    val h = height.coerceAtLeast(0f)
    // The radius is clamped to half the width and to the height so the corners never overflow the
    // rectangle. For example, radius 4, width 6 and height 2 give r = 2. A negative height
    // collapses to a zero-height shape.
    val r = minOf(radius, minOf(width / 2f, h))
    return Path().apply {
        addRoundRect(
            RoundRect(
                x,
                y,
                x + width,
                y + h,
                topLeftCornerRadius = CornerRadius(r),
                topRightCornerRadius = CornerRadius(r),
                bottomRightCornerRadius = CornerRadius.Zero,
                bottomLeftCornerRadius = CornerRadius.Zero,
            ),
        )
    }
}

private fun DrawScope.drawGroupLabels(
    groups: List<BarGroup>,
    selectedIndex: Int?,
    layout: BarGeometry,
    measurer: TextMeasurer,
    base: TextStyle,
    selectedColor: Color,
) {
    // Labels under multi-value groups use normal weight; single-value charts use medium.
    val hasMultiValueGroups = groups.any { it.values.size > 1 }
    val labelWeight = if (hasMultiValueGroups) FontWeight.Normal else FontWeight.Medium
    groups.forEachIndexed { i, g ->
        val style = if (selectedIndex != null && i == selectedIndex) {
            base.copy(color = selectedColor, fontWeight = FontWeight.SemiBold)
        } else {
            base.copy(fontWeight = labelWeight)
        }
        val measured = measurer.measure(g.label, style)
        // Each label is centered under its column's center. For example, a 40px step, index 2 and
        // a 20px label width give x = 80 + 20 - 10 = 90.
        val x = i * layout.stepPx + layout.stepPx / 2f - measured.size.width / 2f
        drawText(measured, topLeft = Offset(x, layout.plotBottomPx + BarLabelGap.toPx()))
    }
}

/**
 * Small inline trend bars. Bars from index [strongFrom] on use [strongAlpha]; earlier bars use
 * [weakAlpha]. An optional dashed [trend] line runs from its start index to the last bar. [color]
 * defaults to the expense chart color.
 */
@Composable
fun TrendBars(
    values: List<Long>,
    modifier: Modifier = Modifier,
    trend: TrendLine? = null,
    strongFrom: Int = 0,
    strongAlpha: Float = 0.85f,
    weakAlpha: Float = 0.35f,
    barWidth: Dp = 12.dp,
    height: Dp = 36.dp,
    color: Color = Color.Unspecified,
) {
    // Color.Unspecified acts as the "use the theme" marker, since a default argument can't read
    // the composable theme.
    val barColor = if (color == Color.Unspecified) MonetaTheme.extendedColors.chartExpense else color
    val trendColor = MonetaTheme.colors.onSurface
    Canvas(modifier.height(height)) {
        if (values.isEmpty()) return@Canvas
        // Bars are scaled to this list's own maximum. The floor of 1 keeps an all-zero list from
        // dividing by zero.
        val maxValue = values.max().coerceAtLeast(1L)
        val barWidthPx = barWidth.toPx()
        // Bars are spread so the first starts at 0 and the last ends at the right edge. For
        // example, width 100, bar width 12 and 5 values give a step of 22. A lone bar gets step 0
        // and sits at the left.
        val stepX = if (values.size > 1) (this.size.width - barWidthPx) / (values.size - 1) else 0f
        val plotH = this.size.height - 2.dp.toPx()
        values.forEachIndexed { index, value ->
            val h = maxOf(3.dp.toPx(), (value / maxValue.toDouble() * plotH).toFloat())
            val x = index * stepX
            drawRoundRect(
                color = barColor,
                topLeft = Offset(x, this.size.height - h),
                size = Size(barWidthPx, h),
                cornerRadius = CornerRadius(1.5.dp.toPx()),
                alpha = if (index >= strongFrom) strongAlpha else weakAlpha,
            )
        }
        trend?.let { line ->
            fun yAt(v: Double): Float = (this.size.height - v / maxValue.toDouble() * plotH).toFloat()
            val startX = line.fromIndex * stepX + barWidthPx / 2f
            val endX = (values.size - 1) * stepX + barWidthPx / 2f
            drawLine(
                trendColor,
                Offset(startX, yAt(line.start)),
                Offset(endX, yAt(line.end)),
                strokeWidth = 1.5.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 2.dp.toPx()), 0f),
            )
        }
    }
}
