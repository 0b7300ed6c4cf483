/*
 * Keeps a back-arrow icon lambda in an object, so one instance is shared wherever it is read.
 */
package app.moneta.feature.currency.ui

import androidx.compose.runtime.Composable
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme

/** Singleton composable lambdas for CurrencyTopBar. */
internal object CurrencyTopBarIcons {
  /**
   * Draws the same icon, tint and label that CurrencyTopBar draws inline.
   */
  val backIcon: @Composable () -> Unit = {
    MtIcon(name = "arrow_back", tint = MonetaTheme.colors.onSurface, contentDescription = "Назад")
  }
}
