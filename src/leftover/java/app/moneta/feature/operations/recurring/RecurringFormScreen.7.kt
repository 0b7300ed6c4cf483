/*
 * Compose pieces of the recurring-operation form: a month-day chip with a dropdown, a round
 * weekday toggle, and the group that chooses how a recurrence ends. The chip and the toggle hold
 * no form data and report picks or taps through callbacks. The ending group reads the current
 * RecurringFormState and writes back only through viewModel.set, passing a lambda that copies the
 * state it is given with one field changed. The next recomposition then redraws the group from the
 * new endType.
 */
package app.moneta.feature.operations.recurring

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.moneta.core.designsystem.component.FieldGroup
import app.moneta.core.designsystem.component.MtFilterChip
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.feature.operations.recurring.logic.RecurringFormState

/**
 * Shows the chosen day as a chip whose menu lists days 1 to 30; the local open flag only controls
 * whether that menu is expanded.
 */
@Composable
private fun MonthDayChip(day: Int, onPick: (Int) -> Unit) {
    var open by remember { mutableStateOf(false) }
    // Day 31 gets its own look: the label "число" and an unselected chip, while any other day,
    // such as 5, shows "5-го" as selected.
    val isLast = day == 31
    Box {
        MtFilterChip(
            label = if (isLast) "число" else "$day-го",
            selected = !isLast,
            onClick = { open = true },
            hasDropdown = true,
        )
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The menu offers only 1 to 30, so onPick is called with a value in that range.
            for (d in 1..30) {
                DropdownMenuItem(
                    text = { Text("$d-го") },
                    onClick = {
                        open = false
                        onPick(d)
                    },
                )
            }
        }
    }
}

/**
 * Draws a 44dp circle that is filled with secondaryContainer when selected and outlined with
 * outlineVariant when not.
 */
@Composable
private fun WeekdayCircle(label: String, selected: Boolean, onClick: () -> Unit) {
    val c = MonetaTheme.colors
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(MtShapes.full)
            .background(if (selected) c.secondaryContainer else Color.Transparent)
            .then(
                if (selected) Modifier
                else Modifier.border(1.dp, c.outlineVariant, MtShapes.full),
            )
            .clickable(role = Role.Checkbox, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (selected) c.onSecondaryContainer else c.onSurfaceVariant,
            style = MonetaTheme.typography.labelLarge.copy(fontSize = 14.sp, lineHeight = 20.sp),
        )
    }
}

/**
 * Renders the same three options in a fixed order (no end, until a date, a number of times), and
 * form.endType decides which one is marked selected.
 */
@Composable
private fun EndingGroup(
    form: RecurringFormState,
    viewModel: RecurringFormViewModel,
    onPickStart: () -> Unit,
    onPickEnd: () -> Unit,
) {
    FieldGroup {
        // In each branch, tapping an unselected option only switches endType and leaves endDate
        // and count untouched.
        when (form.endType) {
            RecurringEndType.NEVER -> {
                OptionRow(
                    label = "Бессрочно",
                    value = "∞",
                    selected = true,
                    onClick = { viewModel.set { it.copy(endType = RecurringEndType.NEVER) } },
                )
                GroupDivider()
                OptionRow(
                    label = "До даты",
                    selected = false,
                    onClick = { viewModel.set { it.copy(endType = RecurringEndType.UNTIL_DATE) } },
                )
                GroupDivider()
                OptionRow(
                    label = "Количество раз",
                    selected = false,
                    onClick = { viewModel.set { it.copy(endType = RecurringEndType.COUNT) } },
                )
            }
            RecurringEndType.UNTIL_DATE -> {
                OptionRow(
                    label = "Бессрочно",
                    selected = false,
                    onClick = { viewModel.set { it.copy(endType = RecurringEndType.NEVER) } },
                )
                GroupDivider()
                // When a date end is selected, tapping it again calls onPickEnd instead of
                // changing state; its value shows the formatted endDate, or "Выбрать" while
                // endDate is null.
                OptionRow(
                    label = "До даты",
                    value = form.endDate?.format(DateFormatters.PAYMENT) ?: "Выбрать",
                    selected = true,
                    onClick = onPickEnd,
                )
                GroupDivider()
                OptionRow(
                    label = "Количество раз",
                    selected = false,
                    onClick = { viewModel.set { it.copy(endType = RecurringEndType.COUNT) } },
                )
            }
            RecurringEndType.COUNT -> {
                OptionRow(
                    label = "Бессрочно",
                    selected = false,
                    onClick = { viewModel.set { it.copy(endType = RecurringEndType.NEVER) } },
                )
                GroupDivider()
                OptionRow(
                    label = "До даты",
                    selected = false,
                    onClick = { viewModel.set { it.copy(endType = RecurringEndType.UNTIL_DATE) } },
                )
                GroupDivider()
                // The selected count row does nothing on tap, and the stepper below it is the only
                // way to change the count.
                OptionRow(
                    label = "Количество раз",
                    selected = true,
                    onClick = {},
                ) {
                    MtStepper(
                        value = form.count.toString(),
                        onMinus = { viewModel.set { s -> s.copy(count = (s.count - 1).coerceAtLeast(1)) } },
                        onPlus = { viewModel.set { s -> s.copy(count = s.count + 1) } },
                    )
                }
            }
        }
    }
}
