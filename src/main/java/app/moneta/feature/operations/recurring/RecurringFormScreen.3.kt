package app.moneta.feature.operations.recurring

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.moneta.core.designsystem.component.ButtonVariant
import app.moneta.core.designsystem.component.MtButton
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing

@Composable
internal fun DeleteAction(model: RecurringFormViewModel, scheme: ColorScheme, state: MutableState<Boolean>) {
    MtButton(
        "Удалить", { confirmDelete(model, state) }, variant = ButtonVariant.Text, textColor = scheme.error
    )
}

// Hides the confirmation first, then deletes the operation.
private fun confirmDelete(
    model: RecurringFormViewModel, state: MutableState<Boolean>
) {
    state.value = false; model.delete()
}

/**
 * Only hides the confirmation; the operation stays untouched.
 */
@Composable
internal fun CancelAction(state: MutableState<Boolean>) {
    MtButton("Отмена", { state.value = false }, variant = ButtonVariant.Text)
}

@Composable
private fun FormHeader(title: String, onClose: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(64.dp).padding(horizontal = Spacing.space1),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space1),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 48dp box gives the close icon a full touch target. Clipping before clickable keeps the
        // ripple inside the round shape, and Role.Button makes accessibility services announce it
        // as a button.
        Box(
            Modifier.size(48.dp).clip(MtShapes.full).clickable(role = Role.Button, onClick = onClose),
            contentAlignment = Alignment.Center,
        ) { MtIcon("close", contentDescription = "Закрыть", tint = MonetaTheme.colors.onSurface) }
        // The title takes whatever width the close box leaves. A single ellipsized line keeps long
        // titles from growing the fixed 64dp header.
        Text(
            title, modifier = Modifier.weight(1f), style = MonetaTheme.typography.titleLarge,
            color = MonetaTheme.colors.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}
