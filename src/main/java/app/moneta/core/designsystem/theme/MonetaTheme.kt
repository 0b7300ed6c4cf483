/*
 * Gathers theme values in one place: Material colors and typography come from MaterialTheme, while
 * extended colors and amount typography come from composition locals.
 */
package app.moneta.core.designsystem.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable

/**
 * Every getter is composable, so it can be read only during composition under the MonetaTheme
 * composable that provides these values.
 */
object MonetaTheme {
  val colors: ColorScheme
    @Composable get() = MaterialTheme.colorScheme

  val extendedColors: ExtendedColors
    @Composable get() = LocalExtendedColors.current

  val typography: Typography
    @Composable get() = MaterialTheme.typography

  val amountTypography: AmountTypography
    @Composable get() = LocalAmountTypography.current
}
