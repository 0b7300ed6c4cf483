/*
 * Serializable occurrence record; all fields default to null, so any key may be missing.
 */
package app.moneta.sync.protocol.entity

import kotlinx.serialization.Serializable

@Serializable
data class RecurringOccurrenceFields(
    val recurringOperationId: String? = null,
    val date: String? = null,
    val state: String? = null,
    val operationId: String? = null,
    val deletedAt: Long? = null,
)
