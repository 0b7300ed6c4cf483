/*
 * Shows a warning dialog built from a RestoreConfirmation and reports the user's choice through
 * onConfirm or onCancel; it holds no state of its own, so the caller decides when to stop showing
 * it.
 */
package app.moneta.feature.backup.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.moneta.core.designsystem.component.ButtonVariant
import app.moneta.core.designsystem.component.MtButton

// Asks the user to confirm a restore before it starts.
@Composable
fun RestoreConfirmDialog(
    confirmation: RestoreConfirmation,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // Tapping outside the dialog or pressing back calls onCancel, the same as the cancel button,
    // so a restore starts only when the confirm button is pressed.
    AlertDialog(
        onDismissRequest = onCancel,
        icon = { Icon(Icons.Default.Warning, contentDescription = null) },
        title = { Text(confirmation.title) },
        text = { Text(confirmation.text) },
        confirmButton = {
            MtButton(
                text = "Восстановить",
                onClick = onConfirm,
                variant = ButtonVariant.Text,
            )
        },
        dismissButton = {
            MtButton(text = "Отмена", onClick = onCancel, variant = ButtonVariant.Text)
        },
    )
}
