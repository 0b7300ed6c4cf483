/*
 * Stores and reads tags through SQLDelight queries. Every create, update and delete runs inside
 * writer.write, which supplies the timestamp now, the authorId and logChange, so each row change
 * is followed by a change-log entry in the same block. Reads run on the injected dispatcher.
 */
package app.moneta.core.database.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.moneta.core.database.MonetaDatabase
import app.moneta.core.database.internal.ChangeType
import app.moneta.core.database.internal.EntityType
import app.moneta.core.database.internal.RecordWriter
import app.moneta.core.database.internal.toDb
import app.moneta.core.database.internal.toUuid
import app.moneta.core.model.common.DomainException
import app.moneta.core.model.common.ExternalRef
import app.moneta.core.model.common.IdGenerator
import app.moneta.core.model.repository.TagRepository
import app.moneta.core.model.tag.Tag
import app.moneta.core.model.tag.TagId
import app.moneta.core.model.tag.TagInput
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Adapter de [TagRepository] sobre SQLDelight. */
internal class SqlTagRepository(
    private val database: MonetaDatabase,
    private val writer: RecordWriter,
    private val idGenerator: IdGenerator,
    private val dispatcher: CoroutineDispatcher,
) : TagRepository {

    /**
     * A getter, so database.tagQueries is read again on each use.
     */
    private val queries get() = database.tagQueries

    /**
     * Re-emits the mapped list each time SQLDelight notifies the query; archived tags are dropped
     * unless includeArchived is true, then the list is ordered with sortedByName on the name.
     */
    override fun observeTags(includeArchived: Boolean): Flow<List<Tag>> =
        queries.selectAll().asFlow().mapToList(dispatcher).map { rows ->
            rows.map { it.toDomain() }
                .filter { includeArchived || !it.archived }
                .sortedByName { it.name }
        }

    /**
     * The id is generated before writing and returned only after the write block finishes; an
     * exception from the block propagates and no id is returned.
     */
    override suspend fun create(input: TagInput, externalRef: ExternalRef?): TagId {
        val id = idGenerator.newId()
        // created_at and updated_at take the same now value, and deleted_at starts null.
        writer.write {
            queries.insert(
                app.moneta.core.database.Tag(
                    id = id.toString(),
                    name = input.name,
                    archived = input.archived.toDb(),
                    external_source = externalRef?.source?.name,
                    external_id = externalRef?.id,
                    updated_at = now,
                    created_at = now,
                    deleted_at = null,
                    author_id = authorId,
                ),
            )
            logChange(EntityType.TAG, id.toString(), ChangeType.CREATE)
        }
        return TagId(id)
    }

    override suspend fun update(id: TagId, input: TagInput) {
        val key = id.value.toString()
        writer.write {
            // requireTag runs before the update, so its outcome decides whether the row is
            // changed.
            this.database.requireTag(key)
            queries.update(
                name = input.name,
                archived = input.archived.toDb(),
                updatedAt = now,
                id = key,
            )
            logChange(EntityType.TAG, key, ChangeType.UPDATE)
        }
    }

    override suspend fun delete(id: TagId) {
        val key = id.value.toString()
        writer.write {
            this.database.requireTag(key)
            // With 2 live references this throws Conflict and nothing is deleted; with 0 it goes
            // on to the soft delete.
            if (queries.countLiveReferences(key).executeAsOne() > 0L) {
                throw DomainException.Conflict(
                    "Tag $key is referenced by live operations",
                )
            }
            // The row is kept, and one now value fills both timestamp arguments.
            queries.softDelete(now, now, key)
            logChange(EntityType.TAG, key, ChangeType.DELETE)
        }
    }

    override suspend fun findByExternalRef(ref: ExternalRef): Tag? = withContext(dispatcher) {
        // Yields null when no row matches; SQLDelight's executeAsOneOrNull throws if several rows
        // match.
        queries.selectByExternal(ref.source.name, ref.id).executeAsOneOrNull()?.toDomain()
    }

    override suspend fun findByName(name: String): TagId? = withContext(dispatcher) {
        // Matching ignores case and surrounding spaces, so " Food " finds "food". Every row is
        // loaded and the first match wins.
        val normalized = name.trim().lowercase()
        queries.selectAll()
            .executeAsList()
            .find { it.name.trim().lowercase() == normalized }
            ?.id?.toUuid()?.let(::TagId)
    }
}
