/*
 * Carries a recurring operation's fields apart from its id, external reference and record
 * metadata.
 */
package app.moneta.core.model.recurring

import app.moneta.core.model.operation.OperationDetails
import kotlinx.datetime.LocalDate

data class RecurringOperationInput(
    val details: OperationDetails,
    val comment: String?,
    val rule: RecurrenceRule,
    val trackFrom: LocalDate? = null,
)
