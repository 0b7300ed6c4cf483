/*
 * Makes a Compose dialog window draw edge to edge, with transparent system bars whose icon tint
 * follows the theme surface colour. DialogSystemBars finds the window through the view's parent
 * and applies its settings after each successful composition. The full-screen dialog uses
 * fullScreenDialogProperties and calls DialogSystemBars inside its content, so the two work
 * together.
 */
package app.moneta.core.designsystem.component

import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowInsetsController
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import app.moneta.core.designsystem.theme.MonetaTheme

@Composable
public fun DialogSystemBars() {
  val view = LocalView.current
  // Outside a dialog the parent is not a DialogWindowProvider, so the function returns without
  // changing anything.
  val dialogWindow = (view.parent as? DialogWindowProvider)?.window ?: return
  // Luminance at or below 0.5 counts as dark: black (0.0) keeps light bar icons, while white (1.0)
  // switches to dark icons.
  val isDark = MonetaTheme.colors.surface.luminance() <= 0.5f

  SideEffect {
    dialogWindow.statusBarColor = Color.TRANSPARENT
    dialogWindow.navigationBarColor = Color.TRANSPARENT
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      dialogWindow.isStatusBarContrastEnforced = false
      dialogWindow.isNavigationBarContrastEnforced = false
    }
    // From API 35 the mask limits the change to the two light-bar flags; older levels edit
    // systemUiVisibility bits instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      dialogWindow.insetsController?.setSystemBarsAppearance(
        if (isDark) 0 else WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
      )
    } else {
      dialogWindow.decorView.systemUiVisibility = if (isDark) {
        // The inverted mask clears only the two light flags and keeps every other visibility bit.
        dialogWindow.decorView.systemUiVisibility and (
          View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
          ).inv()
      } else {
        dialogWindow.decorView.systemUiVisibility or
          View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
          View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
      }
    }
  }
}

/**
 * With these flags the dialog ignores the platform width limit and draws under the system bars.
 */
public fun fullScreenDialogProperties(): DialogProperties =
  DialogProperties(
    usePlatformDefaultWidth = false,
    decorFitsSystemWindows = false,
  )
