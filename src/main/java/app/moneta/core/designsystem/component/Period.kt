/*
 * Draws a report's period bar and the bottom sheet in which a period is chosen. PeriodBar only
 * shows a label and forwards the taps on its two steps and on the label; the picking happens in
 * PeriodSheet. PeriodSheet keeps four pieces of local state: the tab, the shown year, the working
 * range and the date end being edited. The tab decides which chips appear, and every chip reports
 * its period through onPick. The two date dialogs rewrite the working range, which is reported
 * only through the «Показать» button.
 */
package app.moneta.core.designsystem.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth

import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing

/** Month names for the month grid, in calendar order. */
private val monthsShort = listOf(
    "янв", "фев", "мар", "апр", "май", "июн", "июл", "авг", "сен", "окт", "ноя", "дек",
)

/**
 * Indexed by quarter number minus one, so quarter 3 is labelled «III квартал».
 */
private val quarterNames = listOf("I", "II", "III", "IV")

/**
 * Tab order must match the indices 0..3 that PeriodSheet uses both to open on the initial period
 * and to choose the tab content; reordering this list without those mappings shows the wrong tab.
 */
private val periodTabs = listOf("Месяц", "Квартал", "Год", "Период")

/**
 * Period line of a report: a step back, the period [label] (a tap calls [onPickerClick]) and a
 * step forward. A step that is not allowed is dimmed and takes no taps.
 */
@Composable
fun PeriodBar(
    label: String,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onPickerClick: () -> Unit,
    modifier: Modifier = Modifier,
    canGoPrevious: Boolean = true,
    canGoNext: Boolean = true,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When canGoPrevious is false, StepButton dims this step and ignores taps, so onPrevious
        // is never called.
        StepButton("chevron_left", "Предыдущий период", canGoPrevious, onPrevious)
        // The label takes the width between the two steps, so they stay at the edges.
        Row(
            modifier = Modifier
                .weight(1f)
                .clip(MtShapes.full)
                .clickable(role = Role.Button, onClick = onPickerClick)
                .padding(vertical = Spacing.space2),
            horizontalArrangement = Arrangement.spacedBy(Spacing.space1, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                color = MonetaTheme.colors.onSurface,
                style = MonetaTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            MtIcon("arrow_drop_down", size = 20.dp, tint = MonetaTheme.colors.onSurfaceVariant)
        }
        StepButton("chevron_right", "Следующий период", canGoNext, onNext)
    }
}

/**
 * Bottom sheet for choosing a period: a month, a quarter or a year of [years], or a date range.
 * Periods after [today] cannot be picked. A month, quarter, year or quick range is reported
 * through [onPick] at once; a hand-made range when «Показать» is tapped.
 */
@Composable
fun PeriodSheet(
    initial: PeriodPick,
    today: LocalDate,
    years: List<Int>,
    onPick: (PeriodPick) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = MonetaTheme.colors
    // The sheet opens on the tab and year of the period being shown.
    var tab by remember {
        mutableIntStateOf(
            when (initial) {
                is PeriodPick.Month -> 0
                is PeriodPick.Quarter -> 1
                is PeriodPick.Year -> 2
                is PeriodPick.Range -> 3
            },
        )
    }
    // A range opens on the year of its end, so a range from December 2023 to January 2024 opens on
    // 2024.
    var year by remember {
        mutableIntStateOf(
            when (initial) {
                is PeriodPick.Month -> initial.month.year
                is PeriodPick.Quarter -> initial.year
                is PeriodPick.Year -> initial.year
                is PeriodPick.Range -> initial.to.year
            },
        )
    }
    // Starts from the initial range, or otherwise from the last 30 days before today. The state is
    // remembered without keys, so it survives tab switches but is not reset if initial changes
    // while the sheet is open.
    var range by remember { mutableStateOf(initial as? PeriodPick.Range ?: quickRange(QuickRange.Last30Days, today)) }
    // Null means no date dialog is shown. The two date fields set it, and each dialog's dismiss
    // clears it.
    var editing by remember { mutableStateOf<DateField?>(null) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = MtShapes.sheet,
        containerColor = colors.surfaceContainerLow,
        scrimColor = colors.scrim,
    ) {
        Column(
            modifier = Modifier
                .navigationBarsPadding()
                .padding(start = Spacing.space4, end = Spacing.space4, bottom = Spacing.space6),
            verticalArrangement = Arrangement.spacedBy(Spacing.space3),
        ) {
            // Switching tabs changes only the content. The year is shared, so it carries over
            // between the Month and Quarter tabs.
            MtSegmentedButton(periodTabs, tab, { tab = it }, showCheck = false)
            when (tab) {
                0 -> {
                    YearStepper(year, years) { year = it }
                    PeriodChips {
                        for (m in 1..12) {
                            val month = YearMonth(year, m)
                            // Selection is compared with initial rather than with anything picked
                            // here, so the highlight marks the period the sheet opened on, and
                            // only when that period falls in the shown year.
                            MtFilterChip(
                                text = monthsShort[m - 1],
                                selected = initial == PeriodPick.Month(month),
                                onClick = { onPick(PeriodPick.Month(month)) },
                                enabled = isMonthEnabled(month, today),
                            )
                        }
                    }
                }
                1 -> {
                    YearStepper(year, years) { year = it }
                    PeriodChips {
                        for (q in 1..4) {
                            // Each quarter chip is enabled through isQuarterEnabled, which is
                            // given today, and its tap reports the quarter of the currently shown
                            // year.
                            MtFilterChip(
                                text = "${quarterNames[q - 1]} квартал",
                                selected = initial == PeriodPick.Quarter(year, q),
                                onClick = { onPick(PeriodPick.Quarter(year, q)) },
                                enabled = isQuarterEnabled(year, q, today),
                            )
                        }
                    }
                }
                // The Year tab has no stepper and no enabled check; it shows one chip per entry of
                // years, in list order.
                2 -> PeriodChips {
                    years.forEach { y ->
                        MtFilterChip(
                            text = "$y",
                            selected = initial == PeriodPick.Year(y),
                            onClick = { onPick(PeriodPick.Year(y)) },
                        )
                    }
                }
                else -> {
                    PeriodChips {
                        // A quick chip is selected only while the working range equals that quick
                        // range computed for today, so a range edited by hand leaves every quick
                        // chip unselected unless it happens to match one. Tapping a quick chip
                        // reports the range at once, without changing the working range.
                        QuickRange.entries.forEach { quick ->
                            MtFilterChip(
                                text = quick.label,
                                selected = range == quickRange(quick, today),
                                onClick = { onPick(quickRange(quick, today)) },
                            )
                        }
                    }
                    FieldGroup {
                        // Tapping either field sets editing, which opens the matching date dialog
                        // below the sheet.
                        LinkField(icon = "event", text = "с ${fullDate(range.from)}", onClick = { editing = DateField.From })
                        LinkField(icon = "event", text = "по ${fullDate(range.to)}", onClick = { editing = DateField.To })
                    }
                    // This is the only place a range built by hand is reported; closing the sheet
                    // instead discards it.
                    MtButton("Показать", onClick = { onPick(range) }, modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }

    // The date dialog edits one end at a time; the other end moves along when the two would cross.
    when (editing) {
        // maxDate stops the dialog at today, and rangeWithFrom also receives today.
        DateField.From -> RuDatePickerDialog(
            initial = range.from,
            onPick = { range = rangeWithFrom(range, it, today) },
            onDismiss = { editing = null },
            maxDate = today,
        )
        DateField.To -> RuDatePickerDialog(
            initial = range.to,
            onPick = { range = rangeWithTo(range, it, today) },
            onDismiss = { editing = null },
            maxDate = today,
        )
        // No end is being edited, so no dialog is composed.
        null -> Unit
    }
}

/** The [year] between two steps that stay within [years]. */
@Composable
private fun YearStepper(year: Int, years: List<Int>, onYear: (Int) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The step moves by exactly one year. It is enabled while any listed year lies below, so
        // with years [2022, 2024] a step back from 2024 lands on 2023.
        StepButton("chevron_left", "Предыдущий год", years.any { it < year }) { onYear(year - 1) }
        Text(
            text = "$year",
            modifier = Modifier.weight(1f),
            color = MonetaTheme.colors.onSurface,
            style = MonetaTheme.typography.titleSmall,
            textAlign = TextAlign.Center,
        )
        StepButton("chevron_right", "Следующий год", years.any { it > year }) { onYear(year + 1) }
    }
}

@Composable
private fun PeriodChips(content: @Composable () -> Unit) {
    // Wraps the chips onto new lines with the same space2 gap between them horizontally and
    // vertically.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
        verticalArrangement = Arrangement.spacedBy(Spacing.space2),
    ) {
        content()
    }
}

/** A 40dp round step button; when not [enabled] it is dimmed and ignores taps. */
@Composable
private fun StepButton(icon: String, description: String, enabled: Boolean, onClick: () -> Unit) {
    val colors = MonetaTheme.colors
    // The clip comes before the click, so the touch ripple stays round. With enabled false the box
    // takes no clicks.
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(MtShapes.full)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // A disabled step is tinted onSurface at 38 % alpha, matching the fade of a disabled
        // filter chip.
        MtIcon(
            icon,
            contentDescription = description,
            tint = if (enabled) colors.onSurfaceVariant else colors.onSurface.copy(alpha = 0.38f),
        )
    }
}
