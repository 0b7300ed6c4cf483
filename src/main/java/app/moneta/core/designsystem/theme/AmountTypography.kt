package app.moneta.core.designsystem.theme

import androidx.compose.ui.text.TextStyle

/**
 * Text styles for displaying money amounts, from the largest (hero) to the smallest.
 */
data class AmountTypography(
    val hero: TextStyle,
    val large: TextStyle,
    val medium: TextStyle,
    val small: TextStyle,
)
