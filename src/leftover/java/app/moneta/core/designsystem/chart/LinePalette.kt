package app.moneta.core.designsystem.chart

import androidx.compose.ui.graphics.Color

/** The colors the line-chart canvas draws with. */
internal class LinePalette(val grid: Color, val today: Color, val scrub: Color, val ring: Color)
