/*
 * Shows a Material3 date-picker dialog inside RussianLocale and converts between LocalDate and the
 * UTC epoch milliseconds that the picker state uses. The confirm button reads the state's selected
 * millis, turns them back into a date, passes it to onPick and closes the dialog. The headline
 * reads the same state to show the chosen day with a Russian short month name. Both directions use
 * UTC midnight, so a date comes back as the same day it went in.
 */
package app.moneta.core.designsystem.component

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toLocalDateTime

/**
 * Date-picker dialog that always renders in Russian (RU headline / month
 * titles / Confirm·Cancel buttons regardless of the device locale).
 * maxDate clamps both the calendar days and the year list to never go
 * beyond it; when it is null every date is selectable.
 */
@Composable
fun RuDatePickerDialog(
    initial: LocalDate,
    onPick: (LocalDate) -> Unit,
    onDismiss: () -> Unit,
    confirmLabel: String = "Готово",
    maxDate: LocalDate? = null,
) {
    RussianLocale {
        // maxMillis is midnight UTC of maxDate, and a day counts as selectable when its millis are
        // at or below that, so the max day itself stays pickable (max 10 May allows 10 May but not
        // 11 May). With no maxDate, the empty object keeps the interface's defaults.
        val dates = maxDate?.let { max ->
            val maxMillis = max.atStartOfDayIn(TimeZone.UTC).toEpochMilliseconds()
            object : SelectableDates {
                override fun isSelectableDate(utcTimeMillis: Long) = utcTimeMillis <= maxMillis
                override fun isSelectableYear(year: Int) = year <= max.year
            }
        } ?: object : SelectableDates {}
        // The initial date also goes through UTC midnight to match the picker's day millis; it is
        // not checked against maxDate.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = initial.atStartOfDayIn(TimeZone.UTC).toEpochMilliseconds(),
            selectableDates = dates,
        )
        DatePickerDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                MtButton(
                    confirmLabel,
                    onClick = remember(state, onPick, onDismiss) {
                        {
                            // A null selection means no day is picked, so onPick is skipped.
                            val picked = state.selectedDateMillis?.let {
                                Instant.fromEpochMilliseconds(it).toLocalDateTime(TimeZone.UTC).date
                            }
                            if (picked != null) onPick(picked)
                            // onDismiss runs after onPick in both cases, so confirming always
                            // closes the dialog.
                            onDismiss()
                        }
                    },
                    variant = ButtonVariant.Text,
                )
            },
            dismissButton = {
                MtButton("Отмена", onClick = onDismiss, variant = ButtonVariant.Text)
            },
        ) {
            DatePicker(
                state = state,
                title = {},
                headline = {
                    val picked = state.selectedDateMillis?.let {
                        // Uses the same UTC conversion as the confirm handler, so the headline
                        // shows the day that confirming would report.
                        Instant.fromEpochMilliseconds(it).toLocalDateTime(TimeZone.UTC).date
                    }
                    Text(
                        text = if (picked != null) {
                            "${picked.day} ${RU_SHORT_MONTHS[picked.month.ordinal]} ${picked.year}"
                        } else {
                            "Дата не выбрана"
                        },
                        style = MaterialTheme.typography.headlineLarge,
                        modifier = Modifier.padding(start = 24.dp, end = 12.dp, bottom = 12.dp),
                    )
                },
            )
        }
    }
}

/**
 * Indexed by Month.ordinal, so the twelve entries must stay in January-to-December order.
 */
private val RU_SHORT_MONTHS = listOf(
    "янв.", "февр.", "мар.", "апр.", "мая", "июн.",
    "июл.", "авг.", "сент.", "окт.", "нояб.", "дек.",
)
