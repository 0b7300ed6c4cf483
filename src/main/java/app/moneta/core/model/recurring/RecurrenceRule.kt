/*
 * Defines a cadence whose constructor rejects inconsistent settings, so schedule code can rely on
 * a positive step, options that match the unit and at most one stop condition; two derived
 * properties fill in defaults from the start date.
 */
package app.moneta.core.model.recurring

import app.moneta.core.model.common.DomainException
import app.moneta.core.model.common.PeriodUnit
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate

/**
 * A cadence that maps a period index to calendar dates deterministically:
 * period `k` is `startDate + k * step` units of [unit]; within a period,
 * [effectiveWeekdays] lists the days (weekly), [effectiveMonthDay] the
 * day-of-month (monthly).
 */
data class RecurrenceRule(
    val startDate: LocalDate,
    val endDate: LocalDate?,
    val unit: PeriodUnit,
    val step: Int,
    val weekdays: Set<DayOfWeek> = emptySet(),
    val monthDay: Int? = null,
    val count: Int? = null,
) {
    /**
     * Empty weekdays fall back to the start date's weekday, so a rule starting on a Wednesday
     * recurs on Wednesdays.
     */
    val effectiveWeekdays: Set<DayOfWeek> get() = weekdays.ifEmpty { setOf(startDate.dayOfWeek) }

    /**
     * Without monthDay, a rule starting on the 31st keeps 31 here; the schedule code then clamps
     * it to each month's length.
     */
    val effectiveMonthDay: Int get() = monthDay ?: startDate.day

    init {
        if (step <= 0) throw DomainException.InvalidInput("Recurrence step must be positive: $step")
        if (weekdays.isNotEmpty() && unit != PeriodUnit.WEEK) throw DomainException.InvalidInput("Weekdays are only for weekly rules: $unit")
        if (monthDay != null && unit != PeriodUnit.MONTH) throw DomainException.InvalidInput("Month day is only for monthly rules: $unit")
        if (monthDay != null && monthDay !in 1..31) throw DomainException.InvalidInput("Month day must be in 1..31: $monthDay")
        if (count != null && count <= 0) throw DomainException.InvalidInput("Recurrence count must be positive: $count")
        // A rule may have a count or an end date but not both, so it stops by at most one of them.
        if (count != null && endDate != null) throw DomainException.InvalidInput("Recurrence has both an end date and a count")
        if (endDate != null && endDate < startDate) throw DomainException.InvalidInput("Recurrence ends before it starts: $endDate < $startDate")
    }
}
