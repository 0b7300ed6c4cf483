package app.moneta.core.designsystem.chart

import androidx.compose.ui.graphics.Color

/** Colors a bar chart draws with. */
internal class BarPalette(
    val bars: List<Color>,
    /** The canvas the bars draw on. */
    val surface: Color,
    val grid: Color,
    val baseline: Color,
    val average: Color,
    val selectedColumn: Color,
    val selectedLabel: Color,
)
