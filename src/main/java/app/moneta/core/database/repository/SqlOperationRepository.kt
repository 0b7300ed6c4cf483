/*
 * Stores and reads operations through SQLDelight queries. Reads return flows that re-emit whenever
 * the operation rows or their tag links change. Create, update, delete and restore run inside
 * `writer.write` blocks; update, delete and restore also record a change entry through
 * `logChange`. Tags live in a separate link table, so each read joins operation rows with their
 * tag ids in memory, and an update replaces an operation's whole tag set.
 */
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

    /**
     * Getter rather than stored value: `database.operationQueries` is read again on every access.
     */
    private val queries: OperationQueries get() = database.operationQueries

    /**
     * `combine` emits again when either source emits, so a tag change refreshes the list even if
     * no operation row changed. Every tag link is loaded, whatever the filter. For example, link
     * rows (A,t1), (A,t2), (B,t3) group into A→[t1,t2] and B→[t3].
     */
    override fun observeOperations(filter: OperationFilter): Flow<List<Operation>> = combine(
        queries.selectFiltered(
            accountId = filter.accountId?.value?.toString(),
            categoryId = filter.categoryId?.value?.toString(),
            onlyUncategorized = filter.onlyUncategorized.toDb(),
            payeeId = filter.payeeId?.value?.toString(),
            fromDate = filter.from?.toDbDate(),
            toDate = filter.to?.toDbDate(),
            kind = filter.kind?.name,
            tagId = filter.tagId?.value?.toString(),
        ).asFlow().mapToList(dispatcher),
        queries.selectAllTags().asFlow().mapToList(dispatcher),
    ) { operations, tagRows ->
        val tagsById = tagRows.groupBy { it.operation_id }
            .mapValues { (_, rows) -> rows.map { TagId(it.tag_id.toUuid()) } }
        // Each operation gets its own tag set; an operation with no link rows gets an empty set
        // instead of null.
        operations.map { op ->
            val tagIds = tagsById[op.id]?.toSet() ?: emptySet()
            op.toDomain(tagIds = tagIds)
        }
    }

    override fun observeOperation(id: OperationId): Flow<Operation?> {
        val key = id.value.toString()
        return combine(
            queries.selectById(key).asFlow().mapToOneOrNull(dispatcher),
            queries.selectTagsFor(key).asFlow().mapToList(dispatcher),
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
        // The id is generated before the write begins, so if the write throws, that id is never
        // returned or used.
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

    /**
     * One id is drawn per item, and `ids[index]` keeps the pairing by position. An empty list
     * inserts nothing and returns an empty list. All inserts share a single `writer.write` block.
     */
    override suspend fun createAll(items: List<NewOperation>): List<OperationId> {
        val ids = items.map { idGenerator.newId() }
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
        val key = id.value.toString()
        writer.write {
            // The existence check runs first, so a missing id raises NotFound before validation or
            // any write.
            queries.selectById(key).executeAsOneOrNull() ?: throw DomainException.NotFound("Operation", key)
            // Validation runs before any column or tag link is changed.
            database.validateDetails(input.details, input.tagIds)
            val columns = input.details.toColumns()
            queries.update(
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
                id = key,
            )
            // Tag links are deleted and re-inserted, so the stored set becomes exactly
            // `input.tagIds`; an empty set leaves the operation untagged.
            queries.deleteTagsFor(key)
            for (tagId in input.tagIds) queries.insertTag(key, tagId.value.toString())
            logChange(EntityType.OPERATION, key, ChangeType.UPDATE)
        }
    }

    override suspend fun delete(id: OperationId) {
        val key = id.value.toString()
        writer.write {
            queries.selectById(key).executeAsOneOrNull() ?: throw DomainException.NotFound("Operation", key)
            // The row is kept and marked deleted, with `deletedAt` and `updatedAt` set to the same
            // `now`.
            queries.softDelete(deletedAt = now, updatedAt = now, id = key)
            logChange(EntityType.OPERATION, key, ChangeType.DELETE)
        }
    }

    override suspend fun restore(id: OperationId) {
        val key = id.value.toString()
        writer.write {
            // This lookup includes soft-deleted rows; without it a deleted operation could never
            // be found to restore.
            val row = queries.selectByIdIncludingDeleted(key).executeAsOneOrNull() ?: throw DomainException.NotFound("Operation", key)
            // Restoring a row that is not deleted returns early, with no write and no change-log
            // entry.
            if (row.deleted_at == null) return@write
            val tags = queries.selectTagsFor(key).executeAsList().mapTo(mutableSetOf()) { TagId(it.toUuid()) }
            // Re-run the same checks an update would before bringing the row back.
            database.validateDetails(row.toDomain(tags).details, tags)
            queries.restore(updatedAt = now, id = key)
            // A restore is logged as UPDATE, the same change type an edit uses.
            logChange(EntityType.OPERATION, key, ChangeType.UPDATE)
        }
    }

    /**
     * A plain read, so it runs on the dispatcher instead of inside `writer.write`.
     */
    override suspend fun findByExternalRef(ref: ExternalRef): Operation? = withContext(dispatcher) {
        // Looks up the row by source name plus external id; no match returns null before tags are
        // queried.
        val op = queries.selectByExternal(ref.source.name, ref.id).executeAsOneOrNull() ?: return@withContext null
        val tagIds = queries.selectTagsFor(op.id).executeAsList().mapTo(mutableSetOf()) { TagId(it.toUuid()) }
        op.toDomain(tagIds)
    }
}
