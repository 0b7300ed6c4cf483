package app.moneta.core.designsystem.chart

import androidx.compose.ui.graphics.Color

/** Направляющая на графике: значение, цвет, необязательная подпись и признак пунктира. */
data class ChartGuide(
    val value: Long,
    val color: Color,
    val label: String? = null,
    val dashed: Boolean = false,
)
