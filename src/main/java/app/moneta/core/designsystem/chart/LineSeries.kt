package app.moneta.core.designsystem.chart

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** One series of a line chart: its data, its tone, drawing style, and width. */
data class LineSeries(
    val values: List<Long?>,
    val color: Color,
    val dashed: Boolean = false,
    val width: Dp = 2.5.dp,
    val fill: Boolean = false,
    val hollowDot: Boolean = false,
)
