package app.moneta.core.designsystem.format

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth
import kotlinx.datetime.minus

/** Названия месяцев, индекс — `Month.ordinal`, поэтому порядок календарный. */
private val monthsNominative = listOf(
    "Январь", "Февраль", "Март", "Апрель", "Май", "Июнь",
    "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь",
)

private val monthsGenitive = listOf(
    "января", "февраля", "марта", "апреля", "мая", "июня",
    "июля", "августа", "сентября", "октября", "ноября", "декабря",
)

/** Месяцы в предложном падеже: «в апреле». */
private val monthsPrepositional = listOf(
    "январе", "феврале", "марте", "апреле", "мае", "июне",
    "июле", "августе", "сентябре", "октябре", "ноябре", "декабре",
)

private val monthsShort = listOf(
    "янв", "фев", "мар", "апр", "мая", "июн", "июл", "авг", "сен", "окт", "ноя", "дек",
)

/** Дни недели для заголовка дня: «Пн». */
private val weekdays = mapOf(
    DayOfWeek.MONDAY to "Пн", DayOfWeek.TUESDAY to "Вт", DayOfWeek.WEDNESDAY to "Ср",
    DayOfWeek.THURSDAY to "Чт", DayOfWeek.FRIDAY to "Пт", DayOfWeek.SATURDAY to "Сб",
    DayOfWeek.SUNDAY to "Вс",
)

/** Дни недели строчными, для перечислений: «пн, ср и пт». */
private val weekdaysShort = weekdays.mapValues { it.value.lowercase() }

/** Русские подписи дат и периодов. */
object RuDates {

    /** «Сегодня, 14 мая» / «Вчера, 13 мая» / «14 мая, Пн». */
    fun dayHeader(date: LocalDate, today: LocalDate): String {
        // The month name arrays are indexed by month ordinal, with January at 0.
        val day = "${date.day} ${monthsGenitive[date.month.ordinal]}"
        return when {
            date == today -> "Сегодня, $day"
            date == today.minus(DatePeriod(days = 1)) -> "Вчера, $day"
            // The year is added only for dates other than today and yesterday. So yesterday in the
            // previous year still reads "Вчера, …" with no year.
            date.year != today.year -> "$day ${date.year}, ${weekdays.getValue(date.dayOfWeek)}"
            else -> "$day, ${weekdays.getValue(date.dayOfWeek)}"
        }
    }

    /** Короткая дата для списка платежей: «14 мар», «сегодня», «вчера». */
    fun shortDate(date: LocalDate, today: LocalDate): String = when (date) {
        // These branches compare the date by equality. Today is matched before yesterday.
        today -> "сегодня"
        today.minus(DatePeriod(days = 1)) -> "вчера"
        else -> shortDay(date, today)
    }

    /** Подпись дня для чипа фильтра: «Сегодня», «Вчера», «14 мар». */
    fun dateChip(date: LocalDate, today: LocalDate): String = when (date) {
        today -> "Сегодня"
        today.minus(DatePeriod(days = 1)) -> "Вчера"
        else -> shortDay(date, today)
    }

    /** Название месяца; для другого года к нему добавляется год. */
    fun monthName(month: YearMonth, currentYear: Int): String {
        val name = monthsNominative[month.month.ordinal]
        return if (month.year == currentYear) name else "$name ${month.year}"
    }

    /** «апреля» — месяц в родительном падеже, без года. */
    fun genitive(month: YearMonth): String = monthsGenitive[month.month.ordinal]

    /** «апрель» — месяц в именительном падеже, строчными, без года. */
    fun nominative(month: YearMonth): String = monthsNominative[month.month.ordinal].lowercase()

    /** «апреле» — месяц в предложном падеже, без года. */
    fun prepositional(month: YearMonth): String = monthsPrepositional[month.month.ordinal]

    /** «Апрель 2025» — заголовок месяца. */
    fun title(month: YearMonth): String = "${monthsNominative[month.month.ordinal]} ${month.year}"

    /** «14 мая» — дата с числом и названием месяца в родительном. */
    fun dayMonth(date: LocalDate): String = "${date.day} ${monthsGenitive[date.month.ordinal]}"

    /** Короткое название дня недели. */
    fun weekdayShort(day: DayOfWeek): String = weekdaysShort.getValue(day)

    /** Дата с числом, месяцем и коротким названием дня недели. */
    fun dayWithWeekday(date: LocalDate): String = "${dayMonth(date)}, ${weekdaysShort.getValue(date.dayOfWeek)}"

    /** Короткая дата; если передан [today], к дате другого года добавляется год. */
    fun dayMonthShort(date: LocalDate, today: LocalDate? = null): String {
        // Without today, the year is never shown.
        today ?: return "${date.day} ${monthsShort[date.month.ordinal]}"
        return shortDay(date, today)
    }

    private fun shortDay(date: LocalDate, today: LocalDate): String {
        val day = "${date.day} ${monthsShort[date.month.ordinal]}"
        // The year is appended only when it differs from the year of today.
        return if (date.year == today.year) day else "$day ${date.year}"
    }
}
