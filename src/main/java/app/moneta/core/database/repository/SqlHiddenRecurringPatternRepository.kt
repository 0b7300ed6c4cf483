/*
 * Keeps the set of hidden recurring-pattern keys as rows that are soft-deleted rather than
 * removed, and exposes the keys from selectAlive as a flow. Writes go through RecordWriter.write,
 * whose block supplies now, authorId and logChange, so each real state change is logged with its
 * entity type and change kind. Hiding and unhiding are idempotent: a call that finds the key
 * already in the wanted state writes and logs nothing.
 */
package app.moneta.core.database.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.moneta.core.database.HiddenRecurringPatternQueries
import app.moneta.core.database.Hidden_recurring_pattern
import app.moneta.core.database.MonetaDatabase
import app.moneta.core.database.internal.ChangeType
import app.moneta.core.database.internal.EntityType
import app.moneta.core.database.internal.RecordWriter
import app.moneta.core.model.recurring.RecurringPatternKey
import app.moneta.core.model.repository.HiddenRecurringPatternRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal class SqlHiddenRecurringPatternRepository(
    private val database: MonetaDatabase,
    private val writer: RecordWriter,
    private val dispatcher: CoroutineDispatcher,
) : HiddenRecurringPatternRepository {
    private val queries: HiddenRecurringPatternQueries
        get() = database.hiddenRecurringPatternQueries

    /**
     * Re-emits whenever the query's tables change; rows are read on the given dispatcher and
     * collected into a hash set, so a repeated key appears once.
     */
    override fun observeHidden(): Flow<Set<RecurringPatternKey>> =
        queries.selectAlive().asFlow().mapToList(dispatcher).map { rows ->
            rows.mapTo(hashSetOf()) { RecurringPatternKey(it.key) }
        }

    override suspend fun hide(key: RecurringPatternKey) = writer.write {
        val existing = queries.selectByKey(key.value).executeAsOneOrNull()
        // There is no else branch, because a row that exists and has no deleted_at is already
        // hidden, so nothing is written.
        when {
            existing == null -> {
                queries.insert(
                    Hidden_recurring_pattern(
                        key = key.value,
                        created_at = now,
                        updated_at = now,
                        deleted_at = null,
                        author_id = authorId,
                    ),
                )
                logChange(EntityType.HIDDEN_RECURRING_PATTERN, key.value, ChangeType.CREATE)
            }
            // A soft-deleted row: hiding again restores it instead of
            // inserting a second one.
            existing.deleted_at != null -> {
                queries.restore(now, key.value)
                logChange(EntityType.HIDDEN_RECURRING_PATTERN, key.value, ChangeType.UPDATE)
            }
        }
    }

    override suspend fun unhide(key: RecurringPatternKey) = writer.write<Unit> {
        // A missing row or one that is already soft-deleted is left as it is; only a live row is
        // soft-deleted and logged.
        queries.selectByKey(key.value).executeAsOneOrNull()?.let { row ->
            if (row.deleted_at == null) {
                queries.softDelete(now, now, key.value)
                logChange(EntityType.HIDDEN_RECURRING_PATTERN, key.value, ChangeType.DELETE)
            }
        }
    }
}
