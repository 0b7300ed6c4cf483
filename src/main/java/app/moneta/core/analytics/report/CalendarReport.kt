package app.moneta.core.analytics.report

import app.moneta.core.analytics.AnalyticsBook
import app.moneta.core.analytics.AnalyticsPeriod
import app.moneta.core.analytics.FlowType
import app.moneta.core.analytics.clip

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth
import kotlinx.datetime.plus
import kotlinx.datetime.yearMonth

// --- Calendar heat map ----------------------------------------------------

/**
 * The four nonzero boundaries of the heatmap scale: the 25th/50th/75th percentiles of
 * the positive spend, plus its max.
 */
private data class Scale(val q1: Long, val q2: Long, val q3: Long, val max: Long)

/** Nearest-rank percentile of an ascending, non-empty list. */
private fun scaleAt(ascending: List<Long>, percent: Int): Long {
    /**
     * Integer ceiling of p·N/100. Example: N=5, p=25 gives (125+99)/100=2, so the 2nd smallest
     * value. maxOf keeps the rank at least 1.
     */
    val index = maxOf(1, (percent * ascending.size + 99) / 100) // ceiling(p/100 * N), rank ≥ 1
    return ascending[index - 1]
}

private fun scaleOf(amounts: List<Long>): Scale {
    val positive = amounts.filter { it > 0 }.sorted()
    // With no positive spend every day is NONE, because levelOf tests amount <= 0 first.
    if (positive.isEmpty()) return Scale(0, 0, 0, 0)
    return Scale(scaleAt(positive, 25), scaleAt(positive, 50), scaleAt(positive, 75), positive.last())
}

/** Heat level of a day from the scale: quartile bands + a distinct max bucket. */
private fun levelOf(amount: Long, scale: Scale): HeatLevel = when {
    amount <= 0 -> HeatLevel.NONE
    // Checked before the quartile bands so every day equal to the max gets MAX, even when the max
    // also falls within q1..q3.
    amount == scale.max -> HeatLevel.MAX
    amount <= scale.q1 -> HeatLevel.L1
    amount <= scale.q2 -> HeatLevel.L2
    amount <= scale.q3 -> HeatLevel.L3
    else -> HeatLevel.L4
}

/**
 * A month with no data becomes all zeros, so there is still one tile per calendar day.
 */
private fun AnalyticsBook.dailyOf(month: YearMonth): LongArray =
    byMonth[month]?.dailyExpense ?: LongArray(month.lastDay.day)

private fun AnalyticsBook.monthWith(month: YearMonth, scale: Scale): CalendarMonth {
    val daily = dailyOf(month)
    val days = daily.indices.map { index ->
        val date = LocalDate(month.year, month.month, index + 1)
        CalendarDay(
            date = date,
            amount = money(daily[index]),
            level = levelOf(daily[index], scale),
            isFuture = date > today,
        )
    }
    return CalendarMonth(
        month = month,
        days = days,
        thresholds = listOf(money(scale.q1), money(scale.q2), money(scale.q3)),
        max = money(scale.max),
    )
}

/** One calendar month: tiles + the month's own boundaries + the darkest day. */
fun AnalyticsBook.calendarMonth(month: YearMonth): CalendarMonth =
    monthWith(month, scaleOf(dailyOf(month).asList()))

/** A full year: one scale shared by all twelve months. */
fun AnalyticsBook.calendarYear(year: Int): CalendarYear {
    val allDays = monthRange(YearMonth(year, 1), YearMonth(year, 12)).flatMap { dailyOf(it).asList() }
    // One scale across the year, so a day's level can differ from calendarMonth for the same
    // month.
    val scale = scaleOf(allDays)
    return CalendarYear(year, monthRange(YearMonth(year, 1), YearMonth(year, 12)).map { monthWith(it, scale) })
}

// --- Weekday averages -----------------------------------------------------

/**
 * Mean daily spend per weekday over the days of the period. Only non-recurring expenses count.
 */
fun AnalyticsBook.weekdays(period: AnalyticsPeriod): WeekdayReport {
    val clipped = period.clip(today)
    val totals = LongArray(7)
    val counts = IntArray(7)
    var day = period.from
    // Counts every calendar day, including days with no spend, so quiet days lower the average.
    while (day <= clipped.through) {
        counts[day.dayOfWeek.ordinal] += 1
        day = day.plus(1, DateTimeUnit.DAY)
    }
    for (ym in monthRange(period.from.yearMonth, clipped.through.yearMonth)) {
        for (flow in byMonth[ym]?.flows ?: emptyList()) {
            if (flow.type != FlowType.EXPENSE || flow.recurring != null) continue
            // Boundary months hold flows outside the range, so those flows are skipped.
            if (flow.date < period.from || flow.date > clipped.through) continue
            totals[flow.date.dayOfWeek.ordinal] += flow.amount.amountMinor
        }
    }
    val perDay = DayOfWeek.entries.map { dow ->
        val n = counts[dow.ordinal]
        // A period shorter than a week leaves some weekdays with no days, and they average 0.
        if (n == 0) 0L else roundDiv(totals[dow.ordinal], n)
    }
    // If every average is zero, no day is marked. Ties mark several days.
    val maxAvg = perDay.max()
    return WeekdayReport(
        clip = clipped,
        days = DayOfWeek.entries.mapIndexed { i, dow ->
            WeekdayAverage(
                dayOfWeek = dow,
                average = money(perDay[i]),
                isMax = maxAvg > 0 && perDay[i] == maxAvg,
            )
        },
    )
}
