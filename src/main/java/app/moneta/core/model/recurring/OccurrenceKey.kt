package app.moneta.core.model.recurring

import kotlinx.datetime.LocalDate

/** The identity of one planned occurrence: its rule and its date. */
data class OccurrenceKey(
    val recurringOperationId: RecurringOperationId,
    val date: LocalDate,
)
