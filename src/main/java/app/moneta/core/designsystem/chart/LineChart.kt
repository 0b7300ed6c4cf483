package app.moneta.core.designsystem.chart

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.moneta.core.designsystem.theme.Elevation
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.withCurrencyGlyphs

import kotlin.math.roundToInt

private val PlotTopPadding = 6.dp
private val XAxisHeight = 24.dp
private val XLabelGap = 6.dp
private val YLabelGap = 6.dp
private val FitInset = 4.dp
private val ScrollInset = 8.dp
internal val TooltipGap = 10.dp
internal val TooltipAnchorGap = 6.dp

private val DotRadius = 5.dp
private val HollowDotRadius = 3.5.dp

private val SparkDotRadius = 4.dp
private val DotRing = 2.dp

/** Plot-area colors. */
private data class LinePalette(
    val grid: Color,
    val today: Color,
    val ring: Color,
    val scrub: Color,
)

/**
 * Cartesian line chart: gridlines with Y-axis labels at the ticks, X-axis labels, optional
 * guide lines and "today" marker, and scrub selection.
 *
 * [series] must be listed in paint order — if a later series may overlap an earlier one,
 * list it first so it paints on top. Each series is broken into segments at its `null` values.
 *
 * The Y domain starts at [yMin] (else the lower of 0 and the data/guide minimum) and reaches
 * at least [yMax] and the data/guide maximum.
 *
 * @param xLabels labels under the X axis, centered at their index and clamped to the canvas.
 * @param guides horizontal guide lines, each labeled at the plot's left.
 * @param todayIndex draws a dashed vertical marker there (unless it is the last point) and
 *   dots on each series at that index.
 * @param pointSpacing when non-null the plot scrolls horizontally (~[pointSpacing] per index,
 *   scroll position in [scrollState]); when null it fits the available width exactly.
 * @param yLabel Y-axis label formatter.
 * @param tooltip when non-null, it composes in an overlay tracking the scrubbed index.
 * @param scrollState hoisted scroll position of a scrollable plot.
 * @param pointDescription when non-null the chart exposes index selection for accessibility,
 *   describing each point with it.
 */
@Composable
fun LineChart(
    series: List<LineSeries>,
    contentDescription: String,
    modifier: Modifier = Modifier,
    xLabels: List<AxisLabel> = emptyList(),
    height: Dp = 200.dp,
    guides: List<ChartGuide> = emptyList(),
    todayIndex: Int? = null,
    pointSpacing: Dp? = null,
    yMin: Long? = null,
    yMax: Long? = null,
    yLabel: (Long) -> String = CompactAmountLabel,
    tooltip: (@Composable (Int) -> Unit)? = null,
    scrollState: ScrollState = rememberScrollState(Int.MAX_VALUE),
    pointDescription: ((Int) -> String)? = null,
) {
    val colors = MonetaTheme.colors
    val labelStyle = MonetaTheme.typography.bodySmall
        .copy(color = colors.onSurfaceVariant, fontFeatureSettings = "tnum")
    val guideLabelStyle = MonetaTheme.typography.labelSmall
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // The longest series sets the index count. Shorter series simply end early.
    val valueCount = series.maxOfOrNull { it.values.size } ?: 0
    val ticks = remember(series, guides, yMin, yMax) {
        lineTicks(series, guides, yMin, yMax)
    }
    val tickLabels = remember(ticks, yLabel) { ticks.map(yLabel) }

    // Room for the widest Y label to the right of the plot; labels draw outside the scrolled
    // content.
    val yAxisWidth = remember(tickLabels, labelStyle, textMeasurer, density) {
        // Widths are measured in px and converted to dp. YLabelGap is added because drawYLabels
        // starts each label that far in.
        with(density) { tickLabels.maxOf { textMeasurer.measure(it, labelStyle).size.width }.toDp() } + YLabelGap
    }

    val scrubIndex = remember { mutableStateOf<Int?>(null) }
    // Only accessibility selection writes this; touch scrubbing leaves it null. That way dragging
    // never triggers an automatic scroll.
    val scrubIndexForScroll = remember { mutableStateOf<Int?>(null) }
    val a11yModifier = if (pointDescription != null) {
        Modifier.indexSelection(valueCount, scrubIndex.value, pointDescription) { selected ->
            scrubIndex.value = selected
            scrubIndexForScroll.value = selected
        }
    } else {
        Modifier
    }
    BoxWithConstraints(
        modifier = modifier
            .height(height)
            .semantics { this.contentDescription = contentDescription }
            .then(a11yModifier),
    ) {
        val totalWidth = maxWidth
        // Labels wider than the box leave a zero-width plot rather than a negative one.
        val plotWidth = (totalWidth - yAxisWidth).coerceAtLeast(0.dp)
        val inset: Dp
        val contentWidth: Dp
        if (pointSpacing == null) {
            inset = FitInset
            contentWidth = plotWidth
        } else {
            inset = ScrollInset
            contentWidth =
                maxOf(plotWidth, inset * 2 + pointSpacing * (valueCount - 1).coerceAtLeast(0))
        }
        // Without overflow, no scroll modifier is applied and the scroll offset is ignored
        // elsewhere.
        val scrollable = contentWidth > plotWidth
        val insetPx = with(density) { inset.toPx() }
        val geometry = LineGeometry(
            insetPx = insetPx,
            spacingPx = if (valueCount > 1) {
                // With a single point the spacing is 0, so every x sits at the inset. For example,
                // fitting 292dp of inner width to 5 points gives 73dp per step, in px.
                with(density) { (contentWidth - inset * 2).toPx() } / (valueCount - 1)
            } else {
                0f
            },
            plotTopPx = with(density) { PlotTopPadding.toPx() },
            plotBottomPx = with(density) { (height - XAxisHeight).toPx() },
            lo = ticks.first(),
            hi = ticks.last(),
        )
        // Scroll a point selected through accessibility into view.
        if (scrollable) {
            scrubIndexForScroll.value?.let { index ->
                val viewportPx = with(density) { plotWidth.toPx() }
                // Keyed on index, geometry and viewport, so a new selection or relayout reruns it.
                // It scrolls the minimum amount: a point off the left is aligned to the left edge,
                // a point off the right to the right edge.
                LaunchedEffect(index, geometry, viewportPx) {
                    val x = geometry.x(index)
                    val left = scrollState.value.toFloat()
                    when {
                        x < left -> scrollState.animateScrollTo(x.roundToInt())
                        x > left + viewportPx -> scrollState.animateScrollTo((x - viewportPx).roundToInt())
                    }
                    // Cleared after scrolling so the effect does not run again and later touch
                    // scrubs stay unaffected.
                    scrubIndexForScroll.value = null
                }
            }
        }
        Row(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .then(if (scrollable) Modifier.horizontalScroll(scrollState) else Modifier),
                ) {
                    val gestureModifier = Modifier
                        .width(contentWidth)
                        .fillMaxHeight()
                        .scrubGestures(
                            geometry,
                            scrollable,
                            { touchX ->
                                if (valueCount > 0) {
                                    scrubIndex.value = nearestPointIndex(
                                        touchX,
                                        geometry.insetPx,
                                        geometry.spacingPx.coerceAtLeast(1f),
                                        valueCount,
                                    )
                                }
                            },
                            { scrubIndex.value = null },
                        )
                    Canvas(modifier = gestureModifier) {
                        drawLinePlot(
                            series = series,
                            geometry = geometry,
                            ticks = ticks,
                            guides = guides,
                            todayIndex = todayIndex,
                            scrubIndex = scrubIndex.value,
                            pointCount = valueCount,
                            palette = LinePalette(
                                grid = colors.outlineVariant,
                                today = colors.outline,
                                ring = colors.surface,
                                scrub = colors.onSurface,
                            ),
                        )
                        drawXLabels(xLabels, geometry, textMeasurer, labelStyle)
                        drawGuideLabels(guides, geometry, textMeasurer, guideLabelStyle)
                    }
                }
                val scrubbed = scrubIndex.value
                if (tooltip != null && scrubbed != null) {
                    // The overlay is a sibling of the scrolled box, not inside it. The
                    // content-space x must therefore be shifted by the scroll offset into viewport
                    // space.
                    val markerX = geometry.x(scrubbed) - if (scrollable) scrollState.value else 0
                    ScrubOverlay(
                        markerX = markerX,
                        anchorY = series.firstNotNullOfOrNull { it.values.getOrNull(scrubbed) }
                            ?.let { geometry.y(it) }
                            ?: (geometry.plotTopPx + geometry.plotBottomPx) / 2f,
                        plotBottom = geometry.plotBottomPx,
                    ) { tooltip(scrubbed) }
                }
            }
            // Drawn outside the scrolled box so Y labels stay fixed while the plot scrolls. They
            // use the same geometry.y as the gridlines, so each label lines up with its line.
            Canvas(modifier = Modifier.width(yAxisWidth).fillMaxHeight()) {
                drawYLabels(ticks, tickLabels, textMeasurer, labelStyle) { v -> geometry.y(v) }
            }
        }
    }
}

/**
 * A label-free sparkline scaled to its own size over the data's min..max. [dotIndex] draws a
 * dot on the first series at that index, ringed in [dotRingColor] (the surface color by
 * default).
 */
@Composable
fun Sparkline(
    series: List<LineSeries>,
    modifier: Modifier = Modifier,
    dotIndex: Int? = null,
    dotRingColor: Color? = null,
) {
    val ringColor = dotRingColor ?: MonetaTheme.colors.surface
    Canvas(modifier = modifier) {
        val allValues = series.flatMap { it.values.filterNotNull() }
        // Returns on all-null or empty input, which also keeps the maxOf calls below from seeing
        // an empty list.
        if (allValues.isEmpty()) return@Canvas
        val maxCount = series.maxOf { it.values.size }
        // A vertical margin so a dot with its ring, or half the stroke width, is not clipped at
        // the top or bottom. With a dot this is 4dp + 2dp = 6dp.
        val inset = if (dotIndex != null) {
            SparkDotRadius + DotRing
        } else {
            series.maxOf { it.width } / 2
        }
        val lo = allValues.min()
        val geometry = LineGeometry(
            insetPx = 0f,
            spacingPx = if (maxCount > 1) size.width / (maxCount - 1) else 0f,
            plotTopPx = inset.toPx(),
            plotBottomPx = size.height - inset.toPx(),
            lo = lo,
            hi = maxOf(allValues.max(), lo + 1),
        )
        // Earlier series paint on top.
        for (s in series.asReversed()) drawSeries(s, geometry)
        val primary = series.firstOrNull() ?: return@Canvas
        val endIndex = dotIndex
        if (endIndex != null) {
            primary.values.getOrNull(endIndex)?.let { value ->
                drawDot(
                    Offset(geometry.x(endIndex), geometry.y(value)),
                    primary.color,
                    ringColor,
                    SparkDotRadius,
                    hollow = false,
                )
            }
        }
    }
}

/**
 * Scrub tooltip content: [title] semibold above the [lines], on the theme's inverse surface;
 * lines after the first are slightly faded.
 */
@Composable
fun ScrubTooltip(
    title: String,
    lines: List<String>,
    modifier: Modifier = Modifier,
) {
    val colors = MonetaTheme.colors
    // Tabular figures keep amounts aligned.
    val style = MonetaTheme.typography.bodySmall.copy(fontFeatureSettings = "tnum")
    Column(
        modifier = modifier
            .shadow(Elevation.level1, MtShapes.sm)
            .background(colors.inverseSurface, MtShapes.sm)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(1.dp),
    ) {
        Text(
            text = title.withCurrencyGlyphs(),
            color = colors.inverseOnSurface,
            softWrap = false,
            maxLines = 1,
            style = style.copy(fontWeight = FontWeight.SemiBold),
        )
        lines.forEachIndexed { index, line ->
            Text(
                text = line.withCurrencyGlyphs(),
                color = colors.inverseOnSurface.copy(alpha = if (index == 0) 1f else 0.80f),
                softWrap = false,
                maxLines = 1,
                style = style,
            )
        }
    }
}

/**
 * The scrub tooltip layer: places [content] horizontally centered on [markerX], clamped to the
 * box width, next to [anchorY] within the plot ending at [plotBottom].
 */
@Composable
private fun ScrubOverlay(
    markerX: Float,
    anchorY: Float,
    plotBottom: Float,
    content: @Composable () -> Unit,
) {
    Layout(
        content = content,
        modifier = Modifier.fillMaxSize(),
        measurePolicy = remember(markerX, anchorY, plotBottom) {
            MeasurePolicy { measurables, constraints ->
                val childMax = Constraints(maxWidth = constraints.maxWidth, maxHeight = constraints.maxHeight)
                val placeables = measurables.map { it.measure(childMax) }
                layout(constraints.maxWidth, constraints.maxHeight) {
                    placeables.forEach { placeable ->
                        val left = (markerX - placeable.width / 2f)
                            .coerceIn(0f, constraints.maxWidth - placeable.width.toFloat())
                        val anchor = anchorY.takeIf { it > 0f } ?: 0f
                        val gapPx = TooltipAnchorGap.roundToPx()
                        val below = anchor + gapPx
                        // The tooltip goes below the anchor when it fits above plotBottom,
                        // otherwise above the anchor when that stays at or below 0, otherwise
                        // below anyway. For example, at density 1 with anchor 50 and height 40,
                        // below is 56 and is used if 96 ≤ plotBottom.
                        val top = when {
                            below + placeable.height <= plotBottom -> below
                            anchor - gapPx - placeable.height >= 0f -> anchor - gapPx - placeable.height
                            else -> below
                        }
                        // The chosen top is used as is, so the placement matches the below/above
                        // decision that has been made.
                        placeable.placeRelative(left.roundToInt(), top.roundToInt())
                    }
                }
            }
        },
    )
}

/**
 * Y ticks from [yMin] (else the lower of 0 and the data/guide minimum) up to at least [yMax]
 * and the data/guide maximum.
 */
private fun lineTicks(
    series: List<LineSeries>,
    guides: List<ChartGuide>,
    yMin: Long?,
    yMax: Long?,
): List<Long> {
    val dataValues = series
        .flatMap { s -> s.values.filterNotNull() }
    val allValues = dataValues + guides.map { it.value }
    // With no values and no yMin, lo is 0. Data 200..900 with no bounds gives lo 0 and hi 900.
    val lo = yMin ?: minOf(0L, allValues.minOrNull() ?: 0L)
    // hi never falls below lo, even with empty data and no yMax.
    val hi = maxOf(allValues.maxOrNull() ?: lo, yMax ?: lo)
    return niceTicks(lo, hi)
}

/** The plot layer: gridlines, the today marker, guide lines, each series, then dots at the
 * today index and the scrub marker with its dots. */
private fun DrawScope.drawLinePlot(
    series: List<LineSeries>,
    geometry: LineGeometry,
    ticks: List<Long>,
    guides: List<ChartGuide>,
    todayIndex: Int?,
    scrubIndex: Int?,
    pointCount: Int,
    palette: LinePalette,
) {
    for (v in ticks) {
        drawLine(
            color = palette.grid,
            start = Offset(0f, geometry.y(v)),
            end = Offset(size.width, geometry.y(v)),
            strokeWidth = 1.dp.toPx(),
        )
    }
    // No today marker when today is the newest point.
    todayIndex?.takeIf { it < pointCount - 1 }?.let { index ->
        val x = geometry.x(index)
        drawLine(
            color = palette.today,
            start = Offset(x, 0f),
            end = Offset(x, geometry.plotBottomPx),
            strokeWidth = 1.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(2.dp.toPx(), 3.dp.toPx())),
        )
    }
    // Guide lines draw behind the series.
    for (guide in guides) {
        drawLine(
            color = guide.color,
            start = Offset(0f, geometry.y(guide.value)),
            end = Offset(size.width, geometry.y(guide.value)),
            strokeWidth = 1.5.dp.toPx(),
            pathEffect = if (guide.dashed) {
                PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 3.dp.toPx()))
            } else {
                null
            },
        )
    }
    // Reversed so the first-listed series paints last, on top.
    for (s in series.asReversed()) drawSeries(s, geometry)
    // Dots draw above every series.
    todayIndex?.let { drawDotsAt(it, series, geometry, palette.ring) }
    scrubIndex?.let { index ->
        drawLine(
            color = palette.scrub,
            start = Offset(geometry.x(index), 0f),
            end = Offset(geometry.x(index), geometry.plotBottomPx),
            strokeWidth = 1.dp.toPx(),
        )
        drawDotsAt(index, series, geometry, palette.ring)
    }
}

/** A dot at each series' value at [index], skipping series without one, in series color. */
private fun DrawScope.drawDotsAt(
    index: Int,
    series: List<LineSeries>,
    geometry: LineGeometry,
    ringColor: Color,
) {
    // Reversed for the same reason: the first series' dot ends up on top.
    for (s in series.asReversed()) {
        s.values.getOrNull(index)?.let { v ->
            drawDot(
                Offset(geometry.x(index), geometry.y(v)),
                s.color,
                ringColor,
                if (s.hollowDot) HollowDotRadius else DotRadius,
                hollow = s.hollowDot,
            )
        }
    }
}

/** A series-colored dot: solid with a [ring]-colored halo, or [hollow] — a [ring]-colored core
 * with a [color] rim. */
private fun DrawScope.drawDot(
    center: Offset,
    color: Color,
    ring: Color,
    radius: Dp,
    hollow: Boolean,
) {
    // Hollow: the core is filled in the ring color, then the rim is stroked in the series color.
    if (hollow) {
        drawCircle(
            color = ring,
            radius = radius.toPx(),
            center = center,
        )
        drawCircle(
            color = color,
            radius = radius.toPx(),
            center = center,
            style = Stroke(width = 1.5.dp.toPx()),
        )
    } else {
        drawCircle(
            color = color,
            radius = radius.toPx(),
            center = center,
        )
        // The stroke is centered on the circle's edge, so half of DotRing extends past the radius.
        drawCircle(
            color = ring,
            radius = radius.toPx(),
            center = center,
            style = Stroke(width = DotRing.toPx()),
        )
    }
}

/** One series' segmented curve — a fresh path (and, with [LineSeries.fill], a gradient fill
 * down to the axis minimum) per contiguous run of values; `null` values break the line. A lone
 * value draws as a dot. */
fun DrawScope.drawSeries(series: LineSeries, geometry: LineGeometry) {
    val segments = mutableListOf<MutableList<Offset>>()
    var current: MutableList<Offset>? = null
    series.values.forEachIndexed { index, value ->
        if (value == null) {
            current = null
        } else {
            // A null resets current, so the next value starts a new segment.
            val segment = current ?: mutableListOf<Offset>().also {
                current = it
                segments.add(it)
            }
            segment.add(Offset(geometry.x(index), geometry.y(value)))
        }
    }
    val lineStroke = Stroke(
        width = series.width.toPx(),
        cap = if (series.dashed) StrokeCap.Butt else StrokeCap.Round,
        join = StrokeJoin.Round,
        pathEffect = if (series.dashed) {
            PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx()))
        } else {
            null
        },
    )
    for (points in segments) {
        if (points.size == 1) {
            // A one-point path has no length and would stroke nothing. Instead the lone point
            // draws as a circle whose diameter is the stroke width.
            drawCircle(series.color, series.width.toPx() / 2f, points.first())
            continue
        }
        val linePath = monotoneCubicPath(points)
        if (series.fill) {
            // The fill reaches down to the axis minimum, not to the series' own lowest value.
            val bottom = geometry.y(geometry.lo)
            Path().apply {
                addPath(linePath)
                lineTo(points.last().x, bottom)
                lineTo(points.first().x, bottom)
                close()
            }.let { fillPath ->
                drawPath(
                    path = fillPath,
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            series.color.copy(alpha = 0.16f),
                            series.color.copy(alpha = 0f),
                        ),
                        startY = geometry.plotTopPx,
                        endY = bottom,
                    ),
                )
            }
        }
        drawPath(path = linePath, color = series.color, style = lineStroke)
    }
}

/** Cubic-Bezier path through [points] using monotone cubic tangents, so the curve doesn't
 * overshoot between points. */
private fun monotoneCubicPath(points: List<Offset>): Path {
    val xs = FloatArray(points.size) { points[it].x }
    val ys = FloatArray(points.size) { points[it].y }
    val tangents = monotoneCubicTangents(xs, ys)
    return Path().apply {
        moveTo(xs[0], ys[0])
        // Hermite to Bezier conversion: the control points sit a third of the x-step along each
        // end's tangent. drawSeries only passes segments of two or more points here.
        for (i in 0 until xs.size - 1) {
            val h = xs[i + 1] - xs[i]
            cubicTo(
                xs[i] + h / 3f,
                ys[i] + tangents[i] * h / 3f,
                xs[i + 1] - h / 3f,
                ys[i + 1] - tangents[i + 1] * h / 3f,
                xs[i + 1],
                ys[i + 1],
            )
        }
    }
}

/** Centered at x, clamped to the canvas. */
private fun DrawScope.drawXLabels(
    labels: List<AxisLabel>,
    geometry: LineGeometry,
    measurer: androidx.compose.ui.text.TextMeasurer,
    style: androidx.compose.ui.text.TextStyle,
) {
    for (label in labels) {
        val result = measurer.measure(label.text, style)
        val x = (geometry.x(label.index) - result.size.width / 2f)
            .coerceIn(0f, (size.width - result.size.width).coerceAtLeast(0f))
        drawText(result, topLeft = Offset(x, geometry.plotBottomPx + XLabelGap.toPx()))
    }
}

/** Guide labels riding just above their line's left edge. */
private fun DrawScope.drawGuideLabels(
    guides: List<ChartGuide>,
    geometry: LineGeometry,
    measurer: androidx.compose.ui.text.TextMeasurer,
    style: androidx.compose.ui.text.TextStyle,
) {
    for (guide in guides) {
        // Guides without a label draw only their line.
        val text = guide.label ?: continue
        val result = measurer.measure(text, style.copy(color = guide.color))
        drawText(
            result,
            topLeft = Offset(
                geometry.insetPx,
                geometry.y(guide.value) - 2.dp.toPx() - result.size.height,
            ),
        )
    }
}

/** Left-aligned after [YLabelGap], vertically centered on each tick's y. */
fun DrawScope.drawYLabels(
    ticks: List<Long>,
    labels: List<String>,
    measurer: androidx.compose.ui.text.TextMeasurer,
    style: androidx.compose.ui.text.TextStyle,
    y: (Long) -> Float,
) {
    ticks.forEachIndexed { index, v ->
        val result = measurer.measure(labels[index], style)
        drawText(
            result,
            topLeft = Offset(
                YLabelGap.toPx(),
                y(v) - result.size.height / 2f,
            ),
        )
    }
}
