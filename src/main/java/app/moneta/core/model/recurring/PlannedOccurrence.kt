package app.moneta.core.model.recurring

import kotlinx.datetime.LocalDate

/** An expected occurrence of [rule] on [date]. */
data class PlannedOccurrence(
    val rule: RecurringOperation,
    val date: LocalDate,
) {
    val key: OccurrenceKey get() = OccurrenceKey(rule.id, date)

    /**
     * Strictly before today, so an occurrence dated today is due but not overdue.
     */
    fun isOverdue(today: LocalDate) = date < today

    fun isDue(today: LocalDate) = date <= today
}
