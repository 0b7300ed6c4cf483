package app.moneta.feature.operations.recurring

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.moneta.core.designsystem.component.MtFilterChip
import app.moneta.core.designsystem.component.SwitchRow
import app.moneta.core.designsystem.format.RuDates
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.model.common.PeriodUnit
import app.moneta.feature.operations.recurring.logic.RecurringFormState
import kotlinx.datetime.DayOfWeek

// Schedule controls for the selected repeat interval: weekdays, day of month or yearly date.
@Composable
private fun ScheduleDetails(
    state: RecurringFormState,
    model: RecurringFormViewModel,
    onPickYearDate: () -> Unit,
) {
    val colors = MonetaTheme.colors
    when (state.interval) {
        // A daily repeat needs no extra schedule controls.
        PeriodUnit.DAY -> {}
        PeriodUnit.WEEK ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // DayOfWeek.entries runs Monday to Sunday, so the seven circles show in that
                // order.
                DayOfWeek.entries.forEach { dow ->
                    val label = run {
                        val s = RuDates.weekdayShort(dow)
                        // substring(0, 1) throws on an empty string, so an empty label is passed
                        // through unchanged; otherwise only the first letter is upper-cased, e.g.
                        // "пн" becomes "Пн".
                        if (s.isEmpty()) s else s.substring(0, 1).uppercase() + s.substring(1)
                    }
                    WeekdayCircle(label, dow in state.weekdays) { model.toggleWeekday(dow) }
                }
            }
        PeriodUnit.MONTH -> {
            SwitchRow(
                "Календарный месяц",
                state.calendarMonth,
                model::setCalendarMonth,
                sub =
                    if (state.calendarMonth) "в одно и то же число, длина месяца не важна"
                    else "ровно через N дней — для подписок на 28 или 30 дней",
            )
            // The day picker applies only in calendar mode; otherwise the repeat counts a fixed
            // number of days and has no day of month.
            if (state.calendarMonth) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Число", style = MonetaTheme.typography.bodyMedium, color = colors.onSurfaceVariant)
                    MonthDayChip(state.monthDay, model::setMonthDay)
                    // 31 means «последний день месяца».
                    MtFilterChip("последний день", state.monthDay == 31, { model.setMonthDay(31) })
                }
            }
        }
        PeriodUnit.YEAR ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Дата", style = MonetaTheme.typography.bodyMedium, color = colors.onSurfaceVariant)
                // The yearly date is read from startDate, not kept separately, so the chip stays
                // selected and changing it goes through onPickYearDate.
                MtFilterChip(
                    RuDates.dayMonth(state.startDate),
                    icon = "calendar_today",
                    selected = true,
                    onClick = onPickYearDate,
                )
            }
    }
}
