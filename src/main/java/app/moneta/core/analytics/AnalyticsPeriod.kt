package app.moneta.core.analytics

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth
import kotlinx.datetime.daysUntil
import kotlinx.datetime.plus
import kotlinx.datetime.yearMonth

internal fun YearMonth.plusMonths(count: Int): YearMonth {
    // Counts months from year zero with a 0-based month. For January 2025 shifted by -1 this gives
    // 24299, so the year is 24299 floorDiv 12 = 2024 and the month is 11 + 1 = December.
    val absoluteMonth = year * 12 + month.ordinal + count
    // floorMod / floorDiv keep negative counts valid (year crosses via floor division)
    return YearMonth(absoluteMonth.floorDiv(12), absoluteMonth.mod(12) + 1)
}

sealed interface AnalyticsPeriod {
    val from: LocalDate
    val to: LocalDate

    /** The calendar month the period ends in. */
    val lastMonth: YearMonth

    /**
     * The same kind of period moved by [steps] of its own length; a [Custom] range
     * moves by its day count.
     */
    fun shift(steps: Int): AnalyticsPeriod

    data class Month(val month: YearMonth) : AnalyticsPeriod {
        override val from: LocalDate get() = month.firstDay
        override val to: LocalDate get() = month.lastDay
        override val lastMonth: YearMonth get() = month
        override fun shift(steps: Int): AnalyticsPeriod = Month(month.plusMonths(steps))
    }

    /** A calendar quarter: year + 1..4, e.g. `(2025, 3)` = July–September. */
    data class Quarter(val year: Int, val quarter: Int) : AnalyticsPeriod {
        init { require(quarter in 1..4) { "Quarter must be 1..4: $quarter" } }

        /**
         * Quarter q starts at month 3q - 2, so quarter 3 spans months 7 to 9.
         */
        override val from: LocalDate get() = YearMonth(year, quarter * 3 - 2).firstDay
        override val to: LocalDate get() = lastMonth.lastDay
        override val lastMonth: YearMonth get() = YearMonth(year, quarter * 3)

        override fun shift(steps: Int): AnalyticsPeriod {
            // Counts quarters from year zero in the same way. (2025, 1) shifted by -1 gives 8099,
            // which is year 2024 and quarter 8099 mod 4 + 1 = 4.
            val absolute = year * 4 + (quarter - 1) + steps
            return Quarter(absolute.floorDiv(4), absolute.mod(4) + 1)
        }
    }

    data class Year(val year: Int) : AnalyticsPeriod {
        override val from: LocalDate get() = LocalDate(year, 1, 1)
        override val to: LocalDate get() = LocalDate(year, 12, 31)
        override val lastMonth: YearMonth get() = YearMonth(year, 12)
        override fun shift(steps: Int): AnalyticsPeriod = Year(year + steps)
    }

    /** Arbitrary inclusive range of dates. */
    data class Custom(
        override val from: LocalDate,
        override val to: LocalDate,
    ) : AnalyticsPeriod {
        /**
         * Equal dates are allowed and form a one-day range.
         */
        init { require(from <= to) { "Period start $from is after its end $to" } }

        override val lastMonth: YearMonth get() = to.yearMonth

        override fun shift(steps: Int): AnalyticsPeriod {
            // Moves by whole spans, so consecutive shifts neither overlap nor leave gaps.
            val spanDays = from.daysUntil(to) + 1
            // Negative steps move the range back. The ten-day range January 1–10 shifted by 1
            // becomes January 11–20.
            val shift = spanDays * steps
            return Custom(from.plus(shift, DateTimeUnit.DAY), to.plus(shift, DateTimeUnit.DAY))
        }
    }
}

/** The same period one year earlier. */
fun AnalyticsPeriod.yearAgo(): AnalyticsPeriod = when (this) {
    is AnalyticsPeriod.Month -> copy(month = month.plusMonths(-12))
    is AnalyticsPeriod.Quarter -> copy(year = year - 1)
    is AnalyticsPeriod.Year -> copy(year = year - 1)
    is AnalyticsPeriod.Custom -> AnalyticsPeriod.Custom(
        from.plus(-1, DateTimeUnit.YEAR),
        to.plus(-1, DateTimeUnit.YEAR),
    )
}

/**
 * Negative when other is earlier. November 2024 to February 2025 gives 3.
 */
internal fun YearMonth.monthsUntil(other: YearMonth): Int =
    (other.year * 12 + other.month.ordinal) - (year * 12 + month.ordinal)
