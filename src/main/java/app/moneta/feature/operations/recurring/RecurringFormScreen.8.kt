package app.moneta.feature.operations.recurring

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.moneta.core.designsystem.component.MtFilterChip
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.feature.operations.recurring.logic.RecurringFormState
import app.moneta.feature.operations.recurring.logic.RuleEnding

// Lays out the ending section of the recurring form: the start date row,
// the ending choice chips, and the end date or occurrence count rows.
// The members below are declared elsewhere in this file and are used here:
//   @Composable private fun Stepper(count: Int, onDecrease: () -> Unit, onIncrease: () -> Unit, modifier: Modifier = Modifier, label: String? = null, suffix: String? = null)
//   @Composable private fun ValueRow(icon: String?, label: String, value: String, onClick: () -> Unit)
//   private fun fullDate(date: LocalDate): String
@Composable
private fun ColumnScope.EndingGroupContent(
    state: RecurringFormState,
    onStartClick: () -> Unit,
    onEndDateClick: () -> Unit,
    model: RecurringFormViewModel,
) {
    ValueRow(icon = "event", label = "Начало", value = fullDate(state.startDate), onClick = onStartClick)
    Row(
        modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MtIcon("event_busy", tint = MonetaTheme.colors.onSurfaceVariant)
        // The weight pushes the chips to the row's end.
        Text(
            "Окончание",
            modifier = Modifier.weight(1f),
            style = MonetaTheme.typography.bodyMedium,
            color = MonetaTheme.colors.onSurfaceVariant,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Each chip is selected when it equals state.ending, so exactly one is on. A tap only
            // asks the model, and the chip changes when the state does.
            MtFilterChip("никогда", state.ending == RuleEnding.Never, { model.setEnding(RuleEnding.Never) }, compact = true)
            MtFilterChip("дата", state.ending == RuleEnding.Date, { model.setEnding(RuleEnding.Date) }, compact = true)
            MtFilterChip("N раз", state.ending == RuleEnding.Count, { model.setEnding(RuleEnding.Count) }, compact = true)
        }
    }
    // Only the chosen ending shows its extra row. The end date and count stay in state while
    // hidden, so switching back shows the earlier value.
    when (state.ending) {
        RuleEnding.Never -> Unit
        RuleEnding.Date -> ValueRow(
            icon = null,
            label = "Последний повтор",
            value = fullDate(state.endDate),
            onClick = onEndDateClick,
        )
        RuleEnding.Count -> Row(
            modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp),
            horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An empty 24 dp box fills the icon slot, so this label lines up with the icon-led
            // labels in the rows above.
            Box(Modifier.size(24.dp))
            Text(
                "Сколько раз",
                modifier = Modifier.weight(1f),
                style = MonetaTheme.typography.bodyMedium,
                color = MonetaTheme.colors.onSurfaceVariant,
            )
            // The stepper only asks the model for -1 or +1. Any lower or upper bound on the count
            // is up to changeCount.
            Stepper(state.count, { model.changeCount(-1) }, { model.changeCount(1) })
        }
    }
}
