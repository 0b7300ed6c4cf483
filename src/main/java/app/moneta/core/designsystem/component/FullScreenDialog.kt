/*
 * Shows content in a dialog that fills the screen on the theme surface colour, using the
 * edge-to-edge properties and bar styling from the platform file.
 */
package app.moneta.core.designsystem.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import app.moneta.core.designsystem.theme.MonetaTheme

@Composable
public fun MtFullScreenDialog(
  onDismissRequest: () -> Unit,
  content: @Composable BoxScope.() -> Unit,
) {
  Dialog(
    onDismissRequest = onDismissRequest,
    properties = fullScreenDialogProperties(),
  ) {
    // It is called inside the dialog content so that LocalView resolves to a view whose parent
    // provides the dialog window.
    DialogSystemBars()
    // The background comes before the inset padding, so the colour fills behind the bars while the
    // content stays clear of them.
    Box(
      modifier = Modifier
        .fillMaxSize()
        .background(MonetaTheme.colors.surface)
        .windowInsetsPadding(WindowInsets.safeDrawing),
      contentAlignment = Alignment.TopStart,
      content = content,
    )
  }
}
