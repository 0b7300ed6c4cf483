/*
 * Records one dated occurrence of a recurring operation, its state, and the operation it produced,
 * if any.
 */
package app.moneta.core.model.recurring

import app.moneta.core.model.common.RecordMeta
import app.moneta.core.model.operation.OperationId
import kotlin.uuid.Uuid
import kotlinx.datetime.LocalDate

data class RecurringOccurrence(
    val id: Uuid,
    val key: OccurrenceKey,
    val state: OccurrenceState,
    val operationId: OperationId?,
    val meta: RecordMeta,
) {
    /**
     * Both read from key, so they always match the key's rule id and date.
     */
    val recurringOperationId: RecurringOperationId get() = key.recurringOperationId
    val date: LocalDate get() = key.date
}
