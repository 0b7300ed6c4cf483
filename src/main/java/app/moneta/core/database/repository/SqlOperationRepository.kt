package app.moneta.core.database.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import app.moneta.core.database.MonetaDatabase
import app.moneta.core.database.OperationQueries
import app.moneta.core.database.internal.ChangeType
import app.moneta.core.database.internal.EntityType
import app.moneta.core.database.internal.RecordWriter
import app.moneta.core.database.internal.insertOperationRow
import app.moneta.core.database.internal.toDb
import app.moneta.core.database.internal.toDbDate
import app.moneta.core.database.internal.toUuid
import app.moneta.core.model.common.DomainException
import app.moneta.core.model.common.ExternalRef
import app.moneta.core.model.common.IdGenerator
import app.moneta.core.model.operation.NewOperation
import app.moneta.core.model.operation.Operation
import app.moneta.core.model.operation.OperationFilter
import app.moneta.core.model.operation.OperationId
import app.moneta.core.model.operation.OperationInput
import app.moneta.core.model.recurring.RecurringOperationId
import app.moneta.core.model.repository.OperationRepository
import app.moneta.core.model.tag.TagId
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.withContext

internal class SqlOperationRepository(
    private val database: MonetaDatabase,
    private val writer: RecordWriter,
    private val idGenerator: IdGenerator,
    private val dispatcher: CoroutineDispatcher,
) : OperationRepository {

    private val q: OperationQueries get() = database.operationQueries

    /**
     * combine re-emits whenever either the filtered operations or any tag link changes. Tags for
     * every operation are loaded and grouped by operation_id, so one tag query serves the whole
     * list.
     */
    override fun observeOperations(filter: OperationFilter): Flow<List<Operation>> = combine(
        q.selectFiltered(
            accountId = filter.accountId?.value?.toString(),
            categoryId = filter.categoryId?.value?.toString(),
            onlyUncategorized = filter.onlyUncategorized.toDb(),
            payeeId = filter.payeeId?.value?.toString(),
            fromDate = filter.from?.toDbDate(),
            toDate = filter.to?.toDbDate(),
            kind = filter.kind?.name,
            tagId = filter.tagId?.value?.toString(),
        ).asFlow().mapToList(dispatcher),
        q.selectAllTags().asFlow().mapToList(dispatcher),
    ) { operations, tagRows ->
        val tagsById = tagRows.groupBy { it.operation_id }
            .mapValues { (_, rows) -> rows.map { TagId(it.tag_id.toUuid()) }.toMutableList() }
        operations.map { op ->
            val tagIds = tagsById[op.id]?.toSet() ?: emptySet()
            op.toDomain(tagIds = tagIds)
        }
    }

    /**
     * Emits null when the row is missing, even if stray tag rows still exist for that id.
     */
    override fun observeOperation(id: OperationId): Flow<Operation?> {
        val s = id.value.toString()
        return combine(
            q.selectById(s).asFlow().mapToOneOrNull(dispatcher),
            q.selectTagsFor(s).asFlow().mapToList(dispatcher),
        ) { op, tagIdRows ->
            op?.toDomain(tagIdRows.mapTo(mutableSetOf()) { TagId(it.toUuid()) })
        }
    }

    override suspend fun create(
        input: OperationInput,
        externalRef: ExternalRef?,
        originalPayee: String?,
        recurringOperationId: RecurringOperationId?,
    ): OperationId {
        val id = idGenerator.newId()
        writer.write {
            insertOperationRow(
                key = id.toString(),
                item = NewOperation(
                    input = input,
                    externalRef = externalRef,
                    originalPayee = originalPayee,
                    recurringOperationId = recurringOperationId,
                ),
            )
        }
        return OperationId(id)
    }

    override suspend fun createAll(items: List<NewOperation>): List<OperationId> {
        // Ids are generated before the write so that the returned list lines up index-for-index
        // with items. An empty list returns an empty list.
        val ids = items.map { idGenerator.newId() }
        // Every insert goes through a single write call.
        writer.write {
            items.forEachIndexed { index, item ->
                insertOperationRow(
                    key = ids[index].toString(),
                    item = item,
                )
            }
        }
        return ids.map { OperationId(it) }
    }

    override suspend fun update(id: OperationId, input: OperationInput) {
        val s = id.value.toString()
        writer.write {
            // The existence check runs first, so a missing id throws NotFound before any
            // validation or change. Update and delete use selectById, while restore uses
            // selectByIdIncludingDeleted.
            q.selectById(s).executeAsOneOrNull() ?: throw DomainException.NotFound("Operation", s)
            database.validateDetails(input.details, input.tagIds)
            val columns = input.details.toColumns()
            q.update(
                kind = columns.kind,
                date = input.date.toDbDate(),
                outcomeAccountId = columns.outcomeAccountId,
                outcomeAmount = columns.outcomeAmount,
                incomeAccountId = columns.incomeAccountId,
                incomeAmount = columns.incomeAmount,
                categoryId = columns.categoryId,
                payeeId = columns.payeeId,
                comment = input.comment,
                originalAmount = columns.originalAmount,
                originalCurrency = columns.originalCurrency,
                conversionSource = columns.conversionSource,
                updatedAt = now,
                id = s,
            )
            // Tags are replaced wholesale, so an empty tagIds clears every tag on the operation.
            q.deleteTagsFor(s)
            for (tagId in input.tagIds) q.insertTag(s, tagId.value.toString())
            logChange(EntityType.OPERATION, s, ChangeType.UPDATE)
        }
    }

    override suspend fun delete(id: OperationId) {
        val s = id.value.toString()
        writer.write {
            q.selectById(s).executeAsOneOrNull() ?: throw DomainException.NotFound("Operation", s)
            // The same timestamp is used as both the deletion time and the modification time.
            q.softDelete(deletedAt = now, updatedAt = now, id = s)
            logChange(EntityType.OPERATION, s, ChangeType.DELETE)
        }
    }

    override suspend fun restore(id: OperationId) {
        val s = id.value.toString()
        writer.write {
            val db = q.selectByIdIncludingDeleted(s).executeAsOneOrNull() ?: throw DomainException.NotFound("Operation", s)
            // Restoring a row that isn't deleted returns without writing or logging anything.
            if (db.deleted_at == null) return@write
            val tags = q.selectTagsFor(s).executeAsList().mapTo(mutableSetOf()) { TagId(it.toUuid()) }
            // Re-run the same checks an update would before bringing the row back.
            database.validateDetails(db.toDomain(tags).details, tags)
            q.restore(updatedAt = now, id = s)
            // A restore is logged as an UPDATE, since there is no separate restore change type.
            logChange(EntityType.OPERATION, s, ChangeType.UPDATE)
        }
    }

    override suspend fun findByExternalRef(ref: ExternalRef): Operation? = withContext(dispatcher) {
        // executeAsOneOrNull throws if more than one row matches this source and id.
        val op = q.selectByExternal(ref.source.name, ref.id).executeAsOneOrNull() ?: return@withContext null
        val tagIds = q.selectTagsFor(op.id).executeAsList().mapTo(mutableSetOf()) { TagId(it.toUuid()) }
        op.toDomain(tagIds)
    }
}
