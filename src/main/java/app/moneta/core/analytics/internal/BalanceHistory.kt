package app.moneta.core.analytics.internal

import kotlinx.datetime.LocalDate

/**
 * Cumulative balance of one account over time + lookup by date.
 * The balance at date X is "the last change at m <= X".
 */
internal class BalanceHistory private constructor(
    private val days: LongArray,
    private val cumulative: LongArray,
) {
    /** Balance as of [date]; 0 if there is no change on or before it. */
    fun at(date: LocalDate): Long {
        // Binary search for the last index whose day is on or before d.
        val d = date.toEpochDays()
        var lo = 0
        var hi = days.size - 1
        var found = -1
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            // Using <= keeps moving right past equal days, so with duplicate dates the last one
            // wins; it holds the running total after all of that day's changes.
            if (days[mid] <= d) {
                found = mid; lo = mid + 1
            } else hi = mid - 1
        }
        return if (found < 0) 0L else cumulative[found]
    }

    companion object {
        /** Build from a balance-affecting change list (epoch day, amount change).
         *  Duplicate dates are stored as-is; the lookup returns the last of them. */
        fun of(changes: List<Pair<Long, Long>>): BalanceHistory {
            // sortedBy is stable, so changes on the same day keep their input order.
            val sorted = changes.sortedBy { it.first }
            val days = LongArray(sorted.size) { sorted[it].first }
            val cum = LongArray(sorted.size)
            var acc = 0L
            for ((i, ch) in sorted.withIndex()) {
                // Example: changes (5,+100), (3,+50), (5,-30) give days [3,5,5] and cumulative
                // [50,150,120], so at(day 5) returns 120.
                acc += ch.second
                cum[i] = acc
            }
            return BalanceHistory(days, cum)
        }
    }
}
