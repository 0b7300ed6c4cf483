/*
 * Stores payees through SQLDelight queries and maps the rows to domain objects. Each mutation
 * validates its input first, then runs its SQL and a change-log entry together inside one
 * writer.write block, whose scope supplies now, authorId and logChange. Reads run on the injected
 * dispatcher, and observePayees re-emits a mapped, name-sorted list whenever the query's results
 * change.
 */
package app.moneta.core.database.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.moneta.core.database.MonetaDatabase
import app.moneta.core.database.internal.ChangeType
import app.moneta.core.database.internal.EntityType
import app.moneta.core.database.internal.RecordWriter
import app.moneta.core.database.internal.toUuid
import app.moneta.core.model.common.DomainException
import app.moneta.core.model.common.ExternalRef
import app.moneta.core.model.common.IdGenerator
import app.moneta.core.model.payee.Payee
import app.moneta.core.model.payee.PayeeId
import app.moneta.core.model.repository.PayeeRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** SQLDelight-backed [PayeeRepository]. */
internal class SqlPayeeRepository(
    private val database: MonetaDatabase,
    private val writer: RecordWriter,
    private val idGenerator: IdGenerator,
    private val dispatcher: CoroutineDispatcher,
) : PayeeRepository {
    /**
     * A getter, so the query object is read from the database on each access rather than stored.
     */
    private val queries get() = database.payeeQueries

    override fun observePayees(): Flow<List<Payee>> =
        queries.selectAll()
            .asFlow()
            .mapToList(dispatcher)
            .map { rows -> rows.map { it.toDomain() }.sortedByName { it.name } }

    /**
     * The generated id is used for the row, the change-log entry and the returned PayeeId, so all
     * three refer to the same payee.
     */
    override suspend fun create(name: String, externalRef: ExternalRef?): PayeeId {
        requireNotBlank(name)
        val id = idGenerator.newId()
        // created_at and updated_at both take the single now value of this write block.
        writer.write {
            queries.insert(
                app.moneta.core.database.Payee(
                    id = id.toString(),
                    name = name,
                    external_source = externalRef?.source?.name,
                    external_id = externalRef?.id,
                    created_at = now,
                    updated_at = now,
                    deleted_at = null,
                    author_id = authorId,
                ),
            )
            logChange(EntityType.PAYEE, id.toString(), ChangeType.CREATE)
        }
        return PayeeId(id)
    }

    override suspend fun rename(id: PayeeId, name: String) {
        requireNotBlank(name)
        writer.write {
            // The payee is checked before the rename and the log entry are written.
            this.database.requirePayee(id.value.toString())
            queries.rename(name, now, id.value.toString())
            logChange(EntityType.PAYEE, id.value.toString(), ChangeType.UPDATE)
        }
    }

    override suspend fun delete(id: PayeeId) {
        writer.write {
            this.database.requirePayee(id.value.toString())
            // A payee with live references is refused: a count of 1 throws Conflict before
            // softDelete runs, so nothing is written.
            val referenced = queries.countLiveReferences(id.value.toString()).executeAsOne()
            if (referenced > 0) {
                throw DomainException.Conflict(
                    "Payee ${id.value} is referenced by live operations",
                )
            }
            queries.softDelete(now, now, id.value.toString())
            logChange(EntityType.PAYEE, id.value.toString(), ChangeType.DELETE)
        }
    }

    override suspend fun findByExternalRef(ref: ExternalRef): Payee? =
        withContext(dispatcher) {
            queries.selectByExternal(ref.source.name, ref.id).executeAsOneOrNull()?.toDomain()
        }

    override suspend fun findByName(name: String): PayeeId? =
        withContext(dispatcher) {
            // The match ignores case and surrounding whitespace, so "  Cafe " finds a stored
            // "cafe", and the first matching row wins.
            val target = name.trim().lowercase()
            queries.selectAll().executeAsList()
                .firstOrNull { it.name.trim().lowercase() == target }
                ?.let { PayeeId(it.id.toUuid()) }
        }

    /**
     * Trimming first means both "" and "   " are rejected.
     */
    private fun requireNotBlank(name: String) {
        if (name.trim().isEmpty()) throw DomainException.InvalidInput("Payee name must not be blank")
    }
}
