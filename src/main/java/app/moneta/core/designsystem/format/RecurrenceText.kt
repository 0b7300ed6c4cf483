/*
 * Builds Russian captions for recurring payments from a RecurrenceRule: the full schedule, the
 * ending, short list badges and labels for due and next payments. Each function branches on the
 * rule's unit and step. Noun forms come from ruPlural and date wording from RuDates. No state is
 * kept between calls.
 */
package app.moneta.core.designsystem.format

import app.moneta.core.model.common.PeriodUnit
import app.moneta.core.model.recurring.RecurrenceRule
import app.moneta.core.model.recurring.lastDate
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

object RecurrenceText {

    /** «каждый месяц, 25-го» / «каждую неделю, пн, ср и пт». */
    fun describe(rule: RecurrenceRule): String = when (rule.unit) {
        // Step 1 gets a fixed phrase; any other step becomes "раз в N" followed by the form that
        // ruPlural chooses for N.
        PeriodUnit.DAY -> if (rule.step == 1) "каждый день" else "раз в ${rule.step} ${days(rule.step)}"
        PeriodUnit.WEEK -> {
            val every = if (rule.step == 1) "каждую неделю" else "раз в ${rule.step} ${weeks(rule.step)}"
            "$every, ${weekdayList(rule.effectiveWeekdays)}"
        }
        PeriodUnit.MONTH -> {
            val every = if (rule.step == 1) "каждый месяц" else "раз в ${rule.step} ${months(rule.step)}"
            val day = rule.effectiveMonthDay
            // LAST_DAY (31) stands for the month's last day, so an effective day of 31 reads "в
            // последний день" and 25 reads "25-го".
            val dayText = if (day == LAST_DAY) "в последний день" else "$day-го"
            "$every, $dayText"
        }
        PeriodUnit.YEAR -> {
            val every = if (rule.step == 1) "каждый год" else "раз в ${rule.step} ${years(rule.step)}"
            "$every, ${RuDates.dayMonth(rule.startDate)}"
        }
    }

    /** «до 20 мая 2026» / «12 платежей, последний 14 мар» / «без окончания». */
    fun ending(rule: RecurrenceRule): String {
        // An end date takes priority over a count; "без окончания" is returned only when both are
        // null.
        rule.endDate?.let { return "до ${RuDates.dayMonth(it)} ${it.year}" }
        rule.count?.let { n ->
            val payments = "$n ${ruPlural(n, "платёж", "платежа", "платежей")}"
            // When lastDate gives null, only the count is shown, e.g. "12 платежей".
            val last = rule.lastDate() ?: return payments
            return "$payments, последний ${RuDates.dayMonthShort(last)}"
        }
        return "без окончания"
    }

    /** Короткая частота для списка: «ежемесячно», «пн, ср и пт», «раз в 2 мес.». */
    fun frequencyBadge(rule: RecurrenceRule): String = when (rule.unit) {
        PeriodUnit.DAY -> if (rule.step == 1) "ежедневно" else "раз в ${rule.step} дн."
        // Branch order matters: a step above 1 wins over the weekday list, so a biweekly rule
        // shows "раз в 2 нед." however many weekdays it has.
        PeriodUnit.WEEK -> when {
            rule.step > 1 -> "раз в ${rule.step} нед."
            rule.effectiveWeekdays.size > 1 -> weekdayList(rule.effectiveWeekdays)
            else -> "еженедельно"
        }
        PeriodUnit.MONTH -> if (rule.step == 1) "ежемесячно" else "раз в ${rule.step} мес."
        PeriodUnit.YEAR -> if (rule.step == 1) "ежегодно" else "раз в ${rule.step} г."
    }

    /** Бейдж срока: «сегодня» / «с 5 мая» / «10 мая». */
    fun dueBadge(date: LocalDate, today: LocalDate): String = when {
        date == today -> "сегодня"
        // Past dates are still pending, so they are phrased as "since" that day.
        date < today -> "с ${RuDates.dayMonth(date)}"
        else -> RuDates.dayMonth(date)
    }

    /** Подпись следующего платежа: «сегодня», «завтра», «ждёт с 1 мая», «завершена». */
    fun nextLabel(next: LocalDate?, today: LocalDate, finished: Boolean): String = when {
        // finished is checked first and wins even when next is null or already past.
        finished -> "завершена"
        next == null -> ""
        // Passing today adds the year when the date falls in another year.
        next < today -> "ждёт с ${RuDates.dayMonthShort(next, today)}"
        next == today -> "сегодня"
        next == today.plus(DatePeriod(days = 1)) -> "завтра"
        else -> RuDates.dayMonthShort(next, today)
    }

    private const val LAST_DAY = 31

    /**
     * Days sort by ordinal, Monday first, so {FRIDAY, MONDAY, WEDNESDAY} becomes "пн, ср и пт".
     */
    private fun weekdayList(days: Set<DayOfWeek>): String {
        val names = days.sortedBy { it.ordinal }.map { RuDates.weekdayShort(it) }
        return when (names.size) {
            1 -> names.single()
            else -> names.dropLast(1).joinToString(", ") + " и " + names.last()
        }
    }

    private fun days(n: Int) = ruPlural(n, "день", "дня", "дней")
    private fun weeks(n: Int) = ruPlural(n, "неделю", "недели", "недель")
    private fun months(n: Int) = ruPlural(n, "месяц", "месяца", "месяцев")
    private fun years(n: Int) = ruPlural(n, "год", "года", "лет")
}
