package app.moneta.core.budget

import app.moneta.core.model.operation.Operation
import app.moneta.core.model.recurring.RecurringOperation
import kotlinx.datetime.LocalDate

/**
 * Where an inflow comes from: a real operation, or a recurring operation's occurrence on a date.
 */
sealed interface InflowSource {

    data class FromOperation(val operation: Operation) : InflowSource

    /**
     * One occurrence of [rule]; the date keeps two occurrences of the same rule distinct.
     */
    data class FromRecurring(
        val rule: RecurringOperation,
        val date: LocalDate,
    ) : InflowSource
}
