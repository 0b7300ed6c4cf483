package app.moneta.core.model.repository

import app.moneta.core.model.common.ExternalRef
import app.moneta.core.model.operation.OperationId
import app.moneta.core.model.operation.OperationInput
import app.moneta.core.model.recurring.OccurrenceKey
import app.moneta.core.model.recurring.RecurringOperation
import app.moneta.core.model.recurring.RecurringOperationId
import app.moneta.core.model.recurring.RecurringOperationInput
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.LocalDate

/**
 * An occurrence counts as handled once it has been posted or skipped. [RecurringPlanner] passes
 * the handled set to RecurringPlan.expected together with the rules.
 */
interface RecurringOperationRepository {
    /**
     * Pass [externalRef] so that findByExternalRef can locate this rule later.
     */
    suspend fun create(input: RecurringOperationInput, externalRef: ExternalRef? = null): RecurringOperationId

    /**
     * Changes the rule itself. Use [post] to record an occurrence.
     */
    suspend fun update(id: RecurringOperationId, input: RecurringOperationInput)

    suspend fun delete(id: RecurringOperationId)

    /**
     * Collectors must handle a null value when no rule has [id].
     */
    fun observeRecurringOperation(id: RecurringOperationId): Flow<RecurringOperation?>

    /** All recurring rules. */
    fun observeRecurringOperations(): Flow<List<RecurringOperation>>

    /**
     * Insert [operation] linked to the rule [id] and mark [occurrenceDate] handled; [ruleUpdate],
     * when given, updates the rule.
     */
    suspend fun post(
        id: RecurringOperationId,
        occurrenceDate: LocalDate,
        operation: OperationInput,
        ruleUpdate: RecurringOperationInput? = null,
    ): OperationId

    /** Mark [date] handled without an operation. */
    suspend fun skip(id: RecurringOperationId, date: LocalDate)

    /** Withdraw a [skip]. */
    suspend fun unskip(id: RecurringOperationId, date: LocalDate)

    /** Handled occurrences (posted or skipped). */
    fun observeHandled(): Flow<Set<OccurrenceKey>>

    /** Stable-identity lookup by external reference. */
    suspend fun findByExternalRef(ref: ExternalRef): RecurringOperation?
}
