package app.moneta.core.designsystem.component

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.number

private val monthsGenitive = listOf(
    "января", "февраля", "марта", "апреля", "мая", "июня",
    "июля", "августа", "сентября", "октября", "ноября", "декабря",
)

/** Date range for a quick period option, ending today. */
fun quickRange(range: QuickRange, today: LocalDate): PeriodPick.Range = when (range) {
    // Both ends count, so 29 days back spans 30 days.
    QuickRange.Last30Days -> PeriodPick.Range(today.minus(DatePeriod(days = 29)), today)
    QuickRange.Last90Days -> PeriodPick.Range(today.minus(DatePeriod(days = 89)), today)
    QuickRange.YearToDate -> PeriodPick.Range(LocalDate(today.year, 1, 1), today)
    // A year back plus one day keeps today's date from last year out.
    QuickRange.Last12Months -> PeriodPick.Range(
        today.minus(DatePeriod(years = 1)).plus(DatePeriod(days = 1)),
        today,
    )
}

/**
 * Only months up to the current one are selectable.
 */
fun isMonthEnabled(month: YearMonth, today: LocalDate): Boolean =
    month <= YearMonth(today.year, today.month)

fun isQuarterEnabled(year: Int, quarter: Int, today: LocalDate): Boolean =
    year < today.year || (year == today.year && quarter <= quarterOf(today))

/**
 * Month 5 gives (5 - 1) / 3 + 1 = 2.
 */
fun quarterOf(date: LocalDate): Int = (date.month.number - 1) / 3 + 1

/** Changes the start with auto-correction: a start after today becomes today, an end before the start becomes the start. */
fun rangeWithFrom(range: PeriodPick.Range, from: LocalDate, today: LocalDate): PeriodPick.Range {
    val f = minOf(from, today)
    return PeriodPick.Range(f, maxOf(range.to, f))
}

/** Changes the end with auto-correction: an end after today becomes today, a start after the end becomes the end. */
fun rangeWithTo(range: PeriodPick.Range, to: LocalDate, today: LocalDate): PeriodPick.Range {
    val t = minOf(to, today)
    return PeriodPick.Range(minOf(range.from, t), t)
}

/**
 * The zero-based month ordinal indexes the list, so list order must follow the calendar.
 */
fun fullDate(date: LocalDate): String =
    "${date.day} ${monthsGenitive[date.month.ordinal]} ${date.year}"
