/*
 * Builds the Russian text for the recurring-rules step of the import. ruleRow turns a
 * RecurringCandidate into a RuleRow. The title is the category name, else the payee name, else a
 * word for the operation kind. The subtitle joins the schedule phrase, the account name and the
 * payee with " · ". The payee goes into the subtitle only when a category holds the title, so it
 * never appears twice. schedule chooses a phrase by period unit and step, and passes weekly rules
 * with several weekdays to RecurrenceText. The remaining functions build the header, select-all,
 * counter and confirm labels from the selected and total counts.
 */
package app.moneta.feature.imports.ui.model

import app.moneta.core.designsystem.component.AmountKind
import app.moneta.core.designsystem.format.RecurrenceText
import app.moneta.core.model.common.PeriodUnit
import app.moneta.core.model.operation.OperationKind
import app.moneta.core.model.recurring.RecurrenceRule
import app.moneta.core.designsystem.format.ruPlural
import app.moneta.imports.zenmoney.model.RecurringCandidate
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.Month

/** Плоская строка правила: заголовок, расписание со счётом и получателем, сумма. */
fun ruleRow(candidate: RecurringCandidate, checked: Boolean): RuleRow = RuleRow(
    zenId = candidate.zenId,
    title = candidate.categoryName ?: candidate.payeeName ?: kindTitle(candidate.kind),
    subtitle = listOfNotNull(
        schedule(candidate.unit, candidate.step, candidate.startDate, candidate.weekdays),
        candidate.accountName,
        candidate.payeeName.takeIf { candidate.categoryName != null },
    ).joinToString(" · "),
    note = if (candidate.alreadyImported) ALREADY_IMPORTED_NOTE else null,
    amount = candidate.amount,
    amountKind = when (candidate.kind) {
        // The when is exhaustive over OperationKind, so adding a kind fails compilation here until
        // it is mapped; TRANSFER and DEBT share the Transfer style.
        OperationKind.EXPENSE -> AmountKind.Expense
        OperationKind.INCOME -> AmountKind.Income
        OperationKind.TRANSFER,
        OperationKind.DEBT,
        -> AmountKind.Transfer
    },
    checked = checked,
)

/**
 * Fallback title, used only when the candidate has neither a category name nor a payee name.
 */
private fun kindTitle(kind: OperationKind): String = when (kind) {
    OperationKind.EXPENSE -> "Расход"
    OperationKind.INCOME -> "Доход"
    OperationKind.TRANSFER -> "Перевод"
    OperationKind.DEBT -> "Долг"
}

/**
 * Расписание правила одной строкой: «раз в 3 нед., по средам», «каждую среду»,
 * «каждое 18-е».
 *
 * Недельное расписание с несколькими днями описывает [RecurrenceText].
 */
fun schedule(
    unit: PeriodUnit,
    step: Int,
    startDate: LocalDate,
    weekdays: Set<DayOfWeek> = emptySet(),
): String {
    // Only a weekly rule with two or more weekdays goes to RecurrenceText. With zero or one
    // weekday the branches below read the weekday from startDate, so a one-day weekdays set is not
    // consulted.
    if (unit == PeriodUnit.WEEK && weekdays.size > 1) {
        return RecurrenceText.describe(
            RecurrenceRule(
                startDate = startDate,
                endDate = null,
                unit = PeriodUnit.WEEK,
                step = step,
                weekdays = weekdays,
            ),
        )
    }
    // A step of 1 gives the "every" wording. Any other step, unvalidated, is printed as is with an
    // abbreviated unit: DAY with step 3 gives "раз в 3 дн.".
    return when (unit) {
        PeriodUnit.DAY -> if (step == 1) "каждый день" else "раз в $step дн."
        PeriodUnit.WEEK ->
            if (step == 1) "${weekdayEvery(startDate.dayOfWeek)} ${weekdayAccusative(startDate.dayOfWeek)}"
            else "раз в $step нед., по ${weekdayDative(startDate.dayOfWeek)}"
        PeriodUnit.MONTH -> {
            // The day of month comes from startDate: the 18th with step 2 gives "раз в 2 мес.,
            // 18-го". The "-е" and "-го" suffixes are fixed for every number.
            val day = startDate.day
            if (step == 1) "каждое $day-е" else "раз в $step мес., $day-го"
        }
        PeriodUnit.YEAR -> {
            // Day plus genitive month: 8 March with step 1 gives "каждый год, 8 марта", and with
            // step 2 it gives "раз в 2 г., 8 марта".
            val date = "${startDate.day} ${monthGenitive(startDate.month)}"
            if (step == 1) "каждый год, $date" else "раз в $step г., $date"
        }
    }
}

/**
 * Chooses the form of "every" that agrees with the weekday noun. Среда, пятница and суббота take
 * "каждую", воскресенье takes "каждое", and the rest take "каждый", which pairs with
 * weekdayAccusative to give "каждую среду".
 */
private fun weekdayEvery(day: DayOfWeek): String = when (day) {
    DayOfWeek.WEDNESDAY, DayOfWeek.FRIDAY, DayOfWeek.SATURDAY -> "каждую"
    DayOfWeek.SUNDAY -> "каждое"
    DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.THURSDAY -> "каждый"
}

private fun weekdayAccusative(day: DayOfWeek): String = when (day) {
    DayOfWeek.MONDAY -> "понедельник"
    DayOfWeek.TUESDAY -> "вторник"
    DayOfWeek.WEDNESDAY -> "среду"
    DayOfWeek.THURSDAY -> "четверг"
    DayOfWeek.FRIDAY -> "пятницу"
    DayOfWeek.SATURDAY -> "субботу"
    DayOfWeek.SUNDAY -> "воскресенье"
}

/**
 * Dative plural forms, used after "по" for weekly steps above 1, as in "по средам".
 */
private fun weekdayDative(day: DayOfWeek): String = when (day) {
    DayOfWeek.MONDAY -> "понедельникам"
    DayOfWeek.TUESDAY -> "вторникам"
    DayOfWeek.WEDNESDAY -> "средам"
    DayOfWeek.THURSDAY -> "четвергам"
    DayOfWeek.FRIDAY -> "пятницам"
    DayOfWeek.SATURDAY -> "субботам"
    DayOfWeek.SUNDAY -> "воскресеньям"
}

/**
 * Genitive month names, so a yearly date reads "8 марта" rather than with the nominative form.
 */
private fun monthGenitive(month: Month): String = when (month) {
    Month.JANUARY -> "января"
    Month.FEBRUARY -> "февраля"
    Month.MARCH -> "марта"
    Month.APRIL -> "апреля"
    Month.MAY -> "мая"
    Month.JUNE -> "июня"
    Month.JULY -> "июля"
    Month.AUGUST -> "августа"
    Month.SEPTEMBER -> "сентября"
    Month.OCTOBER -> "октября"
    Month.NOVEMBER -> "ноября"
    Month.DECEMBER -> "декабря"
}

/** Строка шапки над списком правил: «Найдено 3 правила». */
fun rulesHeader(total: Int): String = "Найдено $total ${ruPlural(total, "правило", "правила", "правил")}"

/** Надпись массового переключателя: «Снять все», когда выбраны все, иначе «Выбрать все». */
fun selectAllLabel(selected: Int, total: Int): String =
    if (total > 0 && selected == total) "Снять все" else "Выбрать все"

/** Подпись счётчика выбора: «Выбрано 3 из 3». */
fun selectedLabel(selected: Int, total: Int): String = "Выбрано $selected из $total"

/** Надпись кнопки подтверждения: без выбранных правил — «Продолжить без правил». */
fun confirmLabel(selected: Int): String =
    if (selected == 0) "Продолжить без правил" else "Перенести $selected"

/**
 * Note text that ruleRow sets only for a candidate flagged alreadyImported; otherwise the note is
 * null.
 */
const val ALREADY_IMPORTED_NOTE = "уже перенесено"
