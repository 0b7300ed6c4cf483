package app.moneta.feature.operations.entry.debt

import app.moneta.core.model.recurring.RecurringOperation
import kotlinx.datetime.LocalDate

/**
 * Posting of a scheduled recurring debt occurrence: the [rule] it comes from, the [occurrenceDate]
 * being posted and whether the entered amount should be remembered for the rule ([rememberAmount]).
 */
internal data class DebtPostContext(
    val rule: RecurringOperation,
    val occurrenceDate: LocalDate,
    val rememberAmount: Boolean,
)
