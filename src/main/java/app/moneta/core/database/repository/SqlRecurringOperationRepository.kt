package app.moneta.core.database.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import app.moneta.core.database.MonetaDatabase
import app.moneta.core.database.RecurringOccurrenceQueries
import app.moneta.core.database.RecurringOperationQueries
import app.moneta.core.database.Recurring_occurrence
import app.moneta.core.database.Recurring_operation
import app.moneta.core.database.internal.ChangeType
import app.moneta.core.database.internal.EntityType
import app.moneta.core.database.internal.RecordWriter
import app.moneta.core.database.internal.WriteScope
import app.moneta.core.database.internal.insertOperationRow
import app.moneta.core.database.internal.toDbDate
import app.moneta.core.database.internal.toLocalDate
import app.moneta.core.database.internal.toUuid
import app.moneta.core.model.common.DomainException
import app.moneta.core.model.common.ExternalRef
import app.moneta.core.model.common.IdGenerator
import app.moneta.core.model.operation.NewOperation
import app.moneta.core.model.operation.OperationId
import app.moneta.core.model.operation.OperationInput
import app.moneta.core.model.recurring.OccurrenceKey
import app.moneta.core.model.recurring.OccurrenceState
import app.moneta.core.model.recurring.RecurringOperation
import app.moneta.core.model.recurring.RecurringOperationId
import app.moneta.core.model.recurring.RecurringOperationInput
import app.moneta.core.model.repository.RecurringOperationRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.datetime.LocalDate

/** SQLDelight-backed [RecurringOperationRepository]. */
internal class SqlRecurringOperationRepository(
    private val database: MonetaDatabase,
    private val writer: RecordWriter,
    private val idGenerator: IdGenerator,
    private val dispatcher: CoroutineDispatcher,
) : RecurringOperationRepository {

    /**
     * These are getters, so each access reads the query object from database again instead of
     * caching it.
     */
    private val queries: RecurringOperationQueries get() = database.recurringOperationQueries
    private val occurrenceQueries: RecurringOccurrenceQueries get() = database.recurringOccurrenceQueries

    override fun observeRecurringOperations(): Flow<List<RecurringOperation>> =
        queries.selectAll().asFlow().mapToList(dispatcher).map { rows -> rows.map { it.toDomain() } }

    override fun observeRecurringOperation(id: RecurringOperationId): Flow<RecurringOperation?> =
        queries.selectById(id.value.toString())
            .asFlow().mapToOneOrNull(dispatcher).map { row -> row?.toDomain() }

    override suspend fun create(
        input: RecurringOperationInput,
        externalRef: ExternalRef?,
    ): RecurringOperationId {
        val id = idGenerator.newId()
        writer.write {
            this.database.validateDetails(input.details)
            val columns = input.details.toColumns()
            // A recurring rule stores no original_amount column, so details carrying one are
            // rejected rather than silently dropped.
            if (columns.originalAmount != null) {
                throw DomainException.InvalidInput("Recurring operations do not keep an original amount")
            }
            queries.insert(
                Recurring_operation(
                    id = id.toString(),
                    kind = columns.kind,
                    outcome_account_id = columns.outcomeAccountId,
                    outcome_amount = columns.outcomeAmount,
                    income_account_id = columns.incomeAccountId,
                    income_amount = columns.incomeAmount,
                    category_id = columns.categoryId,
                    payee_id = columns.payeeId,
                    comment = input.comment,
                    start_date = input.rule.startDate.toDbDate(),
                    end_date = input.rule.endDate?.toDbDate(),
                    interval_unit = input.rule.unit.name,
                    interval_step = input.rule.step.toLong(),
                    external_source = externalRef?.source?.name,
                    external_id = externalRef?.id,
                    updated_at = now,
                    created_at = now,
                    deleted_at = null,
                    author_id = authorId,
                    weekdays = input.rule.weekdays.toDbWeekdays(),
                    month_day = input.rule.monthDay?.toLong(),
                    occurrence_count = input.rule.count?.toLong(),
                    track_from = input.trackFrom?.toDbDate(),
                ),
            )
            // Every write below is paired with a change-log entry for the same entity id and
            // change type.
            logChange(EntityType.RECURRING_OPERATION, id.toString(), ChangeType.CREATE)
        }
        return RecurringOperationId(id)
    }

    override suspend fun update(id: RecurringOperationId, input: RecurringOperationInput) {
        writer.write { updateRule(this, id.value.toString(), input) }
    }

    /** Rewrites an existing rule in place. */
    private fun updateRule(context: WriteScope, id: String, input: RecurringOperationInput) {
        // The lambda throws a DomainException itself, so callers see NotFound instead of the
        // IllegalArgumentException requireNotNull would raise.
        requireNotNull(queries.selectById(id).executeAsOneOrNull()) {
            throw DomainException.NotFound("RecurringOperation", id)
        }
        context.database.validateDetails(input.details)
        val columns = input.details.toColumns()
        if (columns.originalAmount != null) {
            throw DomainException.InvalidInput("Recurring operations do not keep an original amount")
        }
        queries.update(
            kind = columns.kind,
            outcomeAccountId = columns.outcomeAccountId,
            outcomeAmount = columns.outcomeAmount,
            incomeAccountId = columns.incomeAccountId,
            incomeAmount = columns.incomeAmount,
            categoryId = columns.categoryId,
            payeeId = columns.payeeId,
            comment = input.comment,
            startDate = input.rule.startDate.toDbDate(),
            endDate = input.rule.endDate?.toDbDate(),
            intervalUnit = input.rule.unit.name,
            intervalStep = input.rule.step.toLong(),
            weekdays = input.rule.weekdays.toDbWeekdays(),
            monthDay = input.rule.monthDay?.toLong(),
            occurrenceCount = input.rule.count?.toLong(),
            trackFrom = input.trackFrom?.toDbDate(),
            updatedAt = context.now,
            id = id,
        )
        context.logChange(EntityType.RECURRING_OPERATION, id, ChangeType.UPDATE)
    }

    override suspend fun delete(id: RecurringOperationId) {
        val key = id.value.toString()
        writer.write {
            // The existence check keeps a missing id from being soft-deleted and logged as a
            // change.
            requireNotNull(queries.selectById(key).executeAsOneOrNull()) {
                throw DomainException.NotFound("RecurringOperation", key)
            }
            queries.softDelete(deletedAt = now, updatedAt = now, id = key)
            logChange(EntityType.RECURRING_OPERATION, key, ChangeType.DELETE)
        }
    }

    override suspend fun findByExternalRef(ref: ExternalRef): RecurringOperation? =
        withContext(dispatcher) {
            // executeAsOneOrNull throws when more than one row matches, so an external source and
            // id should identify at most one rule.
            queries.selectByExternal(ref.source.name, ref.id)
                .executeAsOneOrNull()?.toDomain()
        }

    /**
     * Collecting into a set collapses rows that map to the same rule and date into one key.
     */
    override fun observeHandled(): Flow<Set<OccurrenceKey>> =
        occurrenceQueries.selectHandled().asFlow().mapToList(dispatcher).map { rows ->
            rows.mapTo(mutableSetOf()) { row ->
                OccurrenceKey(
                    recurringOperationId = RecurringOperationId(row.recurring_operation_id.toUuid()),
                    date = row.date.toLocalDate(),
                )
            }
        }

    override suspend fun post(
        id: RecurringOperationId,
        occurrenceDate: LocalDate,
        operation: OperationInput,
        ruleUpdate: RecurringOperationInput?,
    ): OperationId {
        val key = id.value.toString()
        // The id is drawn outside the write block so it can be returned once the block completes.
        val operationId = idGenerator.newId()
        writer.write {
            requireNotNull(queries.selectById(key).executeAsOneOrNull()) {
                throw DomainException.NotFound("RecurringOperation", key)
            }
            // The check runs before anything is written, so a conflict leaves no operation or
            // occurrence row behind.
            checkNotHandled(key, occurrenceDate, skipConflicts = true)
            // The operation row is inserted first because the occurrence row stores its id. The
            // recurring id ties the operation back to this rule.
            insertOperationRow(
                operationId.toString(),
                NewOperation(operation, null, null, id),
            )
            writeOccurrence(this, key, occurrenceDate, OccurrenceState.POSTED, operationId.toString())
            // The rule rewrite runs last, in the same write block, and only after the occurrence
            // is recorded against the current rule.
            if (ruleUpdate != null) updateRule(this, key, ruleUpdate)
        }
        return OperationId(operationId)
    }

    override suspend fun skip(id: RecurringOperationId, date: LocalDate) {
        val key = id.value.toString()
        writer.write {
            requireNotNull(queries.selectById(key).executeAsOneOrNull()) {
                throw DomainException.NotFound("RecurringOperation", key)
            }
            checkNotHandled(key, date, skipConflicts = false)
            writeOccurrence(this, key, date, OccurrenceState.SKIPPED, operationId = null)
        }
    }

    override suspend fun unskip(id: RecurringOperationId, date: LocalDate) {
        val key = id.value.toString()
        writer.write {
            val existing = occurrenceQueries.selectByKey(key, date.toDbDate()).executeAsOneOrNull()
                ?: return@write
            // Only a live SKIPPED decision is removed. A POSTED or already deleted row is left as
            // it is, and a date with no row is a no-op.
            if (existing.deleted_at == null && existing.state == OccurrenceState.SKIPPED.name) {
                occurrenceQueries.softDelete(
                    deletedAt = now,
                    updatedAt = now,
                    id = existing.id,
                )
                logChange(EntityType.RECURRING_OCCURRENCE, existing.id, ChangeType.DELETE)
            }
        }
    }

    /** Rejects a date that is already posted, or skipped when [skipConflicts] is set. */
    private fun checkNotHandled(ruleKey: String, date: LocalDate, skipConflicts: Boolean) {
        val existing = occurrenceQueries.selectByKey(ruleKey, date.toDbDate()).executeAsOneOrNull()
            ?: return
        if (existing.deleted_at != null) return
        when (existing.state) {
            OccurrenceState.POSTED.name -> {
                // A POSTED row whose operation id is null, or whose operation is no longer
                // returned by selectById, does not block the date, so it can be posted again.
                val liveOperation = existing.operation_id?.let { operationId ->
                    database.operationQueries.selectById(operationId).executeAsOneOrNull()
                }
                if (liveOperation != null) {
                    throw DomainException.Conflict("Occurrence is already posted: $ruleKey $date")
                }
            }
            // post passes skipConflicts = true, so a skipped date must be unskipped before
            // posting. skip passes false, so skipping an already skipped date rewrites it rather
            // than failing.
            OccurrenceState.SKIPPED.name ->
                if (skipConflicts) {
                    throw DomainException.Conflict("Occurrence is skipped: $ruleKey $date")
                }
        }
    }

    /** Creates or rewrites the occurrence decision for one rule date. */
    private fun writeOccurrence(
        context: WriteScope,
        ruleKey: String,
        date: LocalDate,
        state: OccurrenceState,
        operationId: String?,
    ) {
        // Any row found by rule and date is reused by id, even a soft-deleted one, so these writes
        // keep one occurrence row per rule and date.
        val existing = occurrenceQueries.selectByKey(ruleKey, date.toDbDate()).executeAsOneOrNull()
        if (existing == null) {
            val id = idGenerator.newId().toString()
            occurrenceQueries.insert(
                Recurring_occurrence(
                    id = id,
                    recurring_operation_id = ruleKey,
                    date = date.toDbDate(),
                    state = state.name,
                    operation_id = operationId,
                    created_at = context.now,
                    updated_at = context.now,
                    deleted_at = null,
                    author_id = context.authorId,
                ),
            )
            context.logChange(EntityType.RECURRING_OCCURRENCE, id, ChangeType.CREATE)
        } else {
            occurrenceQueries.updateState(
                state = state.name,
                operationId = operationId,
                updatedAt = context.now,
                id = existing.id,
            )
            context.logChange(EntityType.RECURRING_OCCURRENCE, existing.id, ChangeType.UPDATE)
        }
    }
}
