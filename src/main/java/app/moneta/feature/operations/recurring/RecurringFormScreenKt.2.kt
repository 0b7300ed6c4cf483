@file:JvmName("RecurringFormScreenKt")

package app.moneta.feature.operations.recurring

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.moneta.core.designsystem.component.dashedBorder
import app.moneta.core.designsystem.format.RuDates
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.feature.operations.recurring.logic.RecurringFormState
import kotlinx.datetime.LocalDate

@Composable
private fun ValueRow(
    icon: String?,
    label: String,
    value: String,
    onClick: () -> Unit,
){
    val colors = MonetaTheme.colors
    // The whole row is one click target with the button role, and it stays at least 44 dp tall
    // even when the text is short.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 44.dp)
            .clickable(role = Role.Button, onClick = onClick),
    ){
        // Without an icon, an empty box keeps the label aligned with the other rows.
        if(icon != null) MtIcon(icon, tint = colors.onSurfaceVariant)
        else Box(modifier = Modifier.size(24.dp))
        // weight(1f) gives the label all leftover width, which pushes the value to the end of the
        // row.
        Text(label, style = MonetaTheme.typography.bodyMedium, color = colors.onSurfaceVariant, modifier = Modifier.weight(1f))
        Text(value, style = MonetaTheme.typography.bodyLarge, color = colors.onSurface)
    }
}

/**
 * This appends the year to the day-and-month text, so a date in 2025 ends with " 2025".
 */
private fun fullDate(date: LocalDate): String = "${RuDates.dayMonth(date)} ${date.year}"

@Composable
private fun NextDates(
    state: RecurringFormState,
    ready: RecurringFormUiState.Ready,
) {
    val planned = MonetaTheme.extendedColors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .dashedBorder(width = 1.5.dp, color = planned.planned, shape = MtShapes.md)
            .padding(Spacing.space3),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            MtIcon("event_repeat", size = 18.dp, tint = planned.planned)
            // The dates are counted from ready.today, so the preview follows the date held in the
            // UI state.
            Text(
                "Ближайшие: ${state.nextDates(ready.today)}",
                style = MonetaTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                color = planned.planned,
            )
        }
        // The hint depends on isEdit. Edits apply only to future repeats, while a new item
        // explains that each occurrence waits in the feed to be posted or skipped.
        Text(
            if (ready.isEdit) "Изменения — только для будущих повторов. Уже проведённые операции не меняются."
            else "Сама не проводится: в ленте появится в свой день с кнопками «Провести» и «Пропустить».",
            style = MonetaTheme.typography.bodySmall,
            color = MonetaTheme.colors.onSurfaceVariant,
        )
    }
}
