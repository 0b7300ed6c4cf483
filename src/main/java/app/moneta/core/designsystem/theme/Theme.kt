/*
 * Picks light or dark colors and builds the fonts, extended colors and typographies, then exposes
 * them to the content through composition locals and MaterialTheme.
 */
package app.moneta.core.designsystem.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember

@Composable
fun MonetaTheme(
  darkTheme: Boolean = isSystemInDarkTheme(),
  content: @Composable () -> Unit,
) {
  val scheme = if (darkTheme) DarkColors else LightColors
  val families = rememberFontFamilies()
  // Keyed on darkTheme alone because the scheme is chosen from it, so switching between light and
  // dark rebuilds the extended colors.
  val extended = remember(darkTheme) { extendedColors(scheme, darkTheme) }
  // Both typographies rebuild only when the remembered font families change.
  val typography = remember(families) { typography(families.sans) }
  val amountTypography = remember(families) { amountTypography(families.sans) }
  CompositionLocalProvider(
    LocalExtendedColors provides extended,
    LocalAmountTypography provides amountTypography,
    LocalFontFamilies provides families,
  ) {
    MaterialTheme(
      colorScheme = scheme,
      shapes = M3Shapes,
      typography = typography,
      content = content,
    )
  }
}
