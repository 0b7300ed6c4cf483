/*
 * Reads and writes the recurring_occurrence table through a SQLDelight driver. The two lookups
 * return Query objects, and their SQL runs each time a result is requested. When listeners are
 * registered, a Query runs again after a change is signalled on a table it watches. Each write
 * runs one statement and then signals recurring_occurrence, so live queries on that table refresh.
 * Each lookup comes in two forms: one takes a row mapper, and the other builds
 * Recurring_occurrence or SelectHandled.
 */
package app.moneta.core.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class RecurringOccurrenceQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    /**
     * Reads the cursor by column index 0–8, in the SELECT order of SelectByKeyQuery. Only
     * operation_id (4) and deleted_at (7) may be null. There is no deleted_at filter, so a
     * soft-deleted occurrence is still found by its key.
     */
    public fun <T : Any> selectByKey(
        recurringOperationId: String,
        date: Long,
        mapper: (
            id: String,
            recurring_operation_id: String,
            date: Long,
            state: String,
            operation_id: String?,
            created_at: Long,
            updated_at: Long,
            deleted_at: Long?,
            author_id: String,
        ) -> T,
    ): Query<T> = SelectByKeyQuery(recurringOperationId, date) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1)!!,
            cursor.getLong(2)!!,
            cursor.getString(3)!!,
            cursor.getString(4),
            cursor.getLong(5)!!,
            cursor.getLong(6)!!,
            cursor.getLong(7),
            cursor.getString(8)!!
        )
    }

    public fun selectByKey(
        recurringOperationId: String,
        date: Long,
    ): Query<Recurring_occurrence> = selectByKey(recurringOperationId, date,
            ::Recurring_occurrence)

    /**
     * Yields (recurring_operation_id, date) for live occurrences that are either SKIPPED, or
     * POSTED with a linked operation that still exists and is not soft-deleted. The LEFT JOIN
     * gives a NULL operation.id for a missing link, which drops that POSTED row. The query watches
     * both tables, so changes to operation re-run it.
     */
    public fun <T : Any> selectHandled(mapper: (recurring_operation_id: String, date: Long) -> T):
            Query<T> = Query(-1_476_498_193, arrayOf("recurring_occurrence", "operation"), driver,
            "RecurringOccurrence.sq", "selectHandled", """
    |SELECT recurring_occurrence.recurring_operation_id, recurring_occurrence.date
    |FROM recurring_occurrence
    |LEFT JOIN operation ON operation.id = recurring_occurrence.operation_id
    |WHERE recurring_occurrence.deleted_at IS NULL
    |  AND (
    |      recurring_occurrence.state = 'SKIPPED'
    |      OR (recurring_occurrence.state = 'POSTED' AND operation.id IS NOT NULL AND operation.deleted_at IS NULL)
    |  )
    """.trimMargin()) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getLong(1)!!
        )
    }

    public fun selectHandled(): Query<SelectHandled> = selectHandled(::SelectHandled)

    /**
     * Binds all nine fields in the same order as the column list. The driver's QueryResult is
     * returned as it comes.
     */
    public fun insert(recurring_occurrence: Recurring_occurrence): QueryResult<Long> {
        val result = driver.execute(-2_017_548_470, """
        |INSERT INTO recurring_occurrence (id, recurring_operation_id, date, state, operation_id, created_at, updated_at, deleted_at, author_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
            bindString(0, recurring_occurrence.id)
            bindString(1, recurring_occurrence.recurring_operation_id)
            bindLong(2, recurring_occurrence.date)
            bindString(3, recurring_occurrence.state)
            bindString(4, recurring_occurrence.operation_id)
            bindLong(5, recurring_occurrence.created_at)
            bindLong(6, recurring_occurrence.updated_at)
            bindLong(7, recurring_occurrence.deleted_at)
            bindString(8, recurring_occurrence.author_id)
        }
        notifyQueries(-2_017_548_470) { emit ->
            emit("recurring_occurrence")
        }
        return result
    }

    /**
     * Also resets deleted_at to NULL, so changing the state of a soft-deleted occurrence brings it
     * back. Passing a null operationId unlinks the operation.
     */
    public fun updateState(
        state: String,
        operationId: String?,
        updatedAt: Long,
        id: String,
    ): QueryResult<Long> {
        val result = driver.execute(-11_010_217, """
        |UPDATE recurring_occurrence SET
        |    state = ?,
        |    operation_id = ?,
        |    updated_at = ?,
        |    deleted_at = NULL
        |WHERE id = ?
        """.trimMargin(), 4) {
            bindString(0, state)
            bindString(1, operationId)
            bindLong(2, updatedAt)
            bindString(3, id)
        }
        notifyQueries(-11_010_217) { emit ->
            emit("recurring_occurrence")
        }
        return result
    }

    /**
     * Changes only deleted_at and updated_at. A null deletedAt clears the mark, which undoes a
     * soft delete.
     */
    public fun softDelete(
        deletedAt: Long?,
        updatedAt: Long,
        id: String,
    ): QueryResult<Long> {
        val result = driver.execute(1_362_580_102,
                """UPDATE recurring_occurrence SET deleted_at = ?, updated_at = ? WHERE id = ?""", 3) {
            bindLong(0, deletedAt)
            bindLong(1, updatedAt)
            bindString(2, id)
        }
        notifyQueries(1_362_580_102) { emit ->
            emit("recurring_occurrence")
        }
        return result
    }

    /**
     * Holds the key and binds it again on every execute, so a re-run after a notification sees the
     * current rows. Listeners are attached only for recurring_occurrence.
     */
    private inner class SelectByKeyQuery<out T : Any>(
        public val recurringOperationId: String,
        public val date: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("recurring_occurrence", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("recurring_occurrence", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(762_318_075,
                """SELECT recurring_occurrence.id, recurring_occurrence.recurring_operation_id, recurring_occurrence.date, recurring_occurrence.state, recurring_occurrence.operation_id, recurring_occurrence.created_at, recurring_occurrence.updated_at, recurring_occurrence.deleted_at, recurring_occurrence.author_id FROM recurring_occurrence WHERE recurring_operation_id = ? AND date = ?""",
                mapper, 2) {
            bindString(0, recurringOperationId)
            bindLong(1, date)
        }

        override fun toString(): String = "RecurringOccurrence.sq:selectByKey"
    }
}
