package app.moneta.core.model.recurring

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus
import kotlinx.datetime.yearMonth

/**
 * Computes the occurrences a set of recurring rules is expected to produce.
 */
object RecurringPlan {

    /**
     * Expected occurrences for the non-deleted [rules], dated from each rule's effective start
     * through [through].
     *
     * An occurrence is excluded when its key is already in [handled].
     */
    fun expected(
        rules: List<RecurringOperation>,
        handled: Set<OccurrenceKey>,
        through: LocalDate,
    ): List<PlannedOccurrence> =
        rules
            .filter { it.meta.deletedAt == null }
            .flatMap { operation ->
                val from = effectiveStart(operation)
                // A rule whose start is after through contributes nothing, so dates never gets an
                // inverted range.
                if (from > through) {
                    emptyList()
                } else {
                    // Several rules may share a date. The final sort orders by date, then by rule
                    // creation time.
                    operation.rule.dates(from, through)
                        .filter { OccurrenceKey(operation.id, it) !in handled }
                        .map { PlannedOccurrence(operation, it) }
                }
            }
            .sortedWith(compareBy({ it.date }, { it.rule.meta.createdAt }))

    /** The horizon to plan occurrences for: the last day of the month containing [today] plus 7 days. */
    fun feedHorizon(today: LocalDate): LocalDate =
        today.plus(7, DateTimeUnit.DAY).yearMonth.lastDay

    /**
     * The rule's first occurrence date whose key is not in [handled]; null when there is none.
     */
    fun nextDue(
        rule: RecurringOperation,
        handled: Set<OccurrenceKey>,
        today: LocalDate,
    ): LocalDate? {
        // Counts every handled key of this rule.
        val settled = handled.count { it.recurringOperationId == rule.id }
        // Taking one more date than there are handled keys leaves at least one unhandled date
        // among them, unless the rule runs out of dates.
        return rule.rule.firstDates(effectiveStart(rule), settled + 1)
            .firstOrNull { OccurrenceKey(rule.id, it) !in handled }
    }

    /** True once the rule's last date is before [today] and no occurrence is left unhandled. */
    fun isFinished(
        rule: RecurringOperation,
        handled: Set<OccurrenceKey>,
        today: LocalDate,
    ): Boolean {
        // A rule without a last date is never finished.
        val last = rule.rule.lastDate() ?: return false
        return last < today && nextDue(rule, handled, today) == null
    }

    /**
     * For example, startDate the 10th with trackFrom the 3rd gives the 10th, and trackFrom the
     * 20th gives the 20th.
     */
    private fun effectiveStart(rule: RecurringOperation): LocalDate =
        maxOf(rule.rule.startDate, rule.trackFrom ?: rule.rule.startDate)
}
