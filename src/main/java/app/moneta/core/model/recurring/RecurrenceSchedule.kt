package app.moneta.core.model.recurring

import app.moneta.core.model.common.PeriodUnit
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.plus
import kotlinx.datetime.yearMonth
import kotlin.math.min

/**
 * All occurrence dates of this rule within `[from..to]`, ascending.
 */
fun RecurrenceRule.dates(from: LocalDate, to: LocalDate): List<LocalDate> {
    val result = mutableListOf<LocalDate>()
    var ordinal = 0
    var period = 0L
    while (true) {
        for (d in periodDates(period)) {
            // A weekly period 0 starts on the Monday of the start week, so weekdays before
            // startDate are dropped here and not counted.
            if (d < startDate) continue
            if (endDate != null && d > endDate) return result
            // The count numbers occurrences from startDate, so dates before [from] still use it
            // up.
            if (count != null && ordinal >= count) return result
            ordinal++
            if (d > to) return result
            if (d >= from) result += d
        }
        if (count != null && ordinal >= count) return result
        period++
    }
}

/**
 * The first [n] occurrence dates at or after [from], ascending, without
 * computing the rest of the stream.
 */
fun RecurrenceRule.firstDates(from: LocalDate, n: Int): List<LocalDate> {
    val result = mutableListOf<LocalDate>()
    if (n <= 0) return result
    var ordinal = 0
    var period = 0L
    while (true) {
        for (d in periodDates(period)) {
            if (d < startDate) continue
            if (endDate != null && d > endDate) return result
            if (count != null && ordinal >= count) return result
            ordinal++
            if (d >= from) result += d
            if (result.size >= n) return result
        }
        if (count != null && ordinal >= count) return result
        period++
    }
}

/**
 * The last occurrence date of this rule, or `null` when it never ends
 * (open end with no count) or has no occurrences.
 */
fun RecurrenceRule.lastDate(): LocalDate? {
    // This is null when no date falls in the range, e.g. start Wednesday, end Thursday, weekdays
    // {Monday}.
    endDate?.let { return dates(startDate, it).lastOrNull() }
    if (count == null) return null
    var last: LocalDate? = null
    // The visitor always continues, so only the count ends this walk; it is non-null here.
    forEachDate { last = it; true }
    return last
}

/**
 * Invokes [visit] for each occurrence in ascending order until it returns
 * `false` or the rule is exhausted.
 */
private inline fun RecurrenceRule.forEachDate(visit: (LocalDate) -> Boolean) {
    var ordinal = 0
    var period = 0L
    while (true) {
        for (d in periodDates(period)) {
            if (d < startDate) continue
            if (endDate != null && d > endDate) return
            if (count != null && ordinal >= count) return
            ordinal++
            if (!visit(d)) return
        }
        if (count != null && ordinal >= count) return
        period++
    }
}

/** Monday of the ISO week containing [date]. */
private fun mondayOf(date: LocalDate): LocalDate = date.plus(-(date.dayOfWeek.isoDayNumber - 1), DateTimeUnit.DAY)

/**
 * The occurrence dates of period [period], ascending. Dates before
 * [RecurrenceRule.startDate] and past the stop conditions are filtered by
 * the callers; day-of-month beyond the month length clamps to the last
 * day of the month. Depends only on the start date and the period, never
 * on the generation time.
 */
private fun RecurrenceRule.periodDates(period: Long): List<LocalDate> =
    when (unit) {
        PeriodUnit.DAY -> listOf(startDate.plus(period * step, DateTimeUnit.DAY))

        PeriodUnit.WEEK -> {
            // Periods step whole weeks from the start's Monday, so step 2 gives every other week.
            val monday = mondayOf(startDate).plus(period * step * 7, DateTimeUnit.DAY)
            effectiveWeekdays.map { it.isoDayNumber }.sorted().map { monday.plus(it - 1, DateTimeUnit.DAY) }
        }

        PeriodUnit.MONTH -> {
            // Stepping from the 1st stops clamping from drifting: a start on Jan 31 gives Feb 28
            // (29 in a leap year), then Mar 31.
            val month = startDate.yearMonth.firstDay.plus(period * step, DateTimeUnit.MONTH).yearMonth
            listOf(LocalDate(month.year, month.month, min(effectiveMonthDay, month.lastDay.day)))
        }

        PeriodUnit.YEAR -> {
            val year = startDate.year + (period * step).toInt()
            val days = LocalDate(year, startDate.month, 1).yearMonth.lastDay.day
            // A Feb 29 start gives Feb 28 in non-leap years.
            listOf(LocalDate(year, startDate.month, min(startDate.day, days)))
        }
    }
