/*
 * Holds a stored recurring operation with its details, comment, rule, optional external reference
 * and metadata; when trackFrom is set, planning starts at the later of it and the rule's start
 * date.
 */
package app.moneta.core.model.recurring

import app.moneta.core.model.common.ExternalRef
import app.moneta.core.model.common.RecordMeta
import app.moneta.core.model.operation.OperationDetails
import kotlinx.datetime.LocalDate

data class RecurringOperation(
    val id: RecurringOperationId,
    val details: OperationDetails,
    val comment: String?,
    val rule: RecurrenceRule,
    val externalRef: ExternalRef?,
    val meta: RecordMeta,
    val trackFrom: LocalDate? = null,
)
