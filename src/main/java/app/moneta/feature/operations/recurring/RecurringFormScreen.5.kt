package app.moneta.feature.operations.recurring

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.feature.operations.entry.AccountChipUi
import app.moneta.feature.operations.recurring.logic.RecurringFormState
import kotlin.collections.getValue
import kotlin.uuid.Uuid

/** Чип счёта для пикера; [selected] отмечает выбранный. */
private fun chip(
    id: Uuid,
    name: String,
    icon: String,
    selected: Boolean,
) = AccountChipUi(id, name, icon, selected, null)

/** «Раз в [шаг] [единица]». В режиме по дням единица заменяется на «дн.». */
@Composable
private fun RepeatRow(
    state: RecurringFormState,
    model: RecurringFormViewModel,
) {
    val colors = MonetaTheme.colors
    Row(
        horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Раз в", color = colors.onSurface, style = MonetaTheme.typography.bodyLarge)
        // Each tap asks the model for a change of exactly one. Any bound on the step is up to
        // changeStep.
        Stepper(
            value = state.shownStep,
            onMinus = { model.changeStep(-1) },
            onPlus = { model.changeStep(1) },
        )
        // getValue throws if unitLabels has no entry for state.interval, so every interval needs a
        // label. In by-days mode the map is never read.
        Text(
            if (state.byDays) "дн." else unitLabels.getValue(state.interval),
            color = colors.onSurface,
            style = MonetaTheme.typography.bodyLarge,
        )
    }
}

/** Капсула «− N +» для шага периода. */
@Composable
private fun Stepper(
    value: Int,
    onMinus: () -> Unit,
    onPlus: () -> Unit,
    modifier: Modifier = Modifier,
    minDescription: String = "Меньше",
    plusDescription: String = "Больше",
) {
    val colors = MonetaTheme.colors
    // Clipping to the full shape keeps the buttons' press ripples inside the rounded outline.
    Row(
        modifier = modifier
            .height(40.dp)
            .clip(MtShapes.full)
            .border(1.dp, colors.outline, MtShapes.full),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        StepButton("remove", minDescription, onMinus)
        // Tabular figures keep each digit the same width, and the 20 dp minimum keeps a single
        // digit from narrowing the capsule.
        Text(
            value.toString(),
            modifier = Modifier.defaultMinSize(minWidth = 20.dp),
            color = colors.onSurface,
            maxLines = 1,
            style = MonetaTheme.typography.titleMedium.copy(fontFeatureSettings = "tnum"),
        )
        StepButton("add", plusDescription, onPlus)
    }
}

/**
 * A 40 dp square tap target, matching the capsule height, around a 20 dp icon. [description] is
 * the accessibility label.
 */
@Composable
private fun StepButton(
    icon: String,
    description: String,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier.size(40.dp).clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        MtIcon(icon, contentDescription = description, size = 20.dp, tint = MonetaTheme.colors.onSurfaceVariant)
    }
}
