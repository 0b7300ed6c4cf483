package app.moneta.core.model.recurring

import kotlinx.datetime.LocalDate

/**
 * The planned state as of [today]: the recurring [rules], the occurrences
 * already [handled], and the [expected] occurrences.
 */
data class PlannedView(
    val today: LocalDate,
    val rules: List<RecurringOperation>,
    val handled: Set<OccurrenceKey>,
    val expected: List<PlannedOccurrence>,
)
