package app.moneta.feature.analytics.ui

import androidx.compose.ui.graphics.Color

/** Legend color marks. */
internal sealed interface LegendMark {
    /** Solid swatch. */
    data class Swatch(val color: Color) : LegendMark

    /** Solid line. */
    data class Line(val color: Color) : LegendMark

    /** Dashed line. */
    data class DashedLine(val color: Color) : LegendMark

    /** Dashed box. */
    data class DashedBox(val color: Color) : LegendMark
}
