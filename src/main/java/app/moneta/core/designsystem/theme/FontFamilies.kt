/*
 * Pairs the general sans family with a separate family for Armenian text.
 */
package app.moneta.core.designsystem.theme

import androidx.compose.ui.text.font.FontFamily

data class FontFamilies(
  val sans: FontFamily,
  val armenian: FontFamily,
)
