/*
 * Operations can be created one at a time or in batches, edited, deleted and restored, and read as
 * flows of one operation or of a filtered list.
 */
package app.moneta.core.model.repository

import app.moneta.core.model.common.ExternalRef
import app.moneta.core.model.operation.NewOperation
import app.moneta.core.model.operation.Operation
import app.moneta.core.model.operation.OperationFilter
import app.moneta.core.model.operation.OperationId
import app.moneta.core.model.operation.OperationInput
import app.moneta.core.model.recurring.RecurringOperationId
import kotlinx.coroutines.flow.Flow

interface OperationRepository {
    /**
     * Only input is required; the external reference, original payee text and linking
     * RecurringOperationId default to null, and the new OperationId is returned.
     */
    suspend fun create(
        input: OperationInput,
        externalRef: ExternalRef? = null,
        originalPayee: String? = null,
        recurringOperationId: RecurringOperationId? = null,
    ): OperationId

    /** Batched create. */
    suspend fun createAll(items: List<NewOperation>): List<OperationId>

    suspend fun update(id: OperationId, input: OperationInput)

    suspend fun delete(id: OperationId)

    /** Undo a [delete]. */
    suspend fun restore(id: OperationId)

    /**
     * Collectors must handle null, since the flow's element type is nullable.
     */
    fun observeOperation(id: OperationId): Flow<Operation?>

    /** Live list for the current [filter]. */
    fun observeOperations(filter: OperationFilter = OperationFilter()): Flow<List<Operation>>

    /** Stable-identity lookup by external reference. */
    suspend fun findByExternalRef(ref: ExternalRef): Operation?
}
