/*
 * Reads and writes rows of the hidden_recurring_pattern table through a SQLDelight driver, and
 * uses soft deletion: a row is marked by setting deleted_at instead of being removed. Each select
 * has two forms. The generic form passes the five columns, read by cursor position, to a caller's
 * mapper, and the shortcut form builds Hidden_recurring_pattern. Each write runs its statement and
 * then notifies listeners registered on the table name, so live queries from selectAlive and
 * selectByKey run again and see the change.
 */
package app.moneta.core.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

class HiddenRecurringPatternQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns only rows whose deleted_at is null. Cursor indexes 0–4 follow the SELECT column order.
   * Every column except deleted_at is read with !!, so a NULL in any of those columns throws
   * instead of reaching the mapper.
   */
  public fun <T : Any> selectAlive(mapper: (
    key: String,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
    author_id: String,
  ) -> T): Query<T> = Query(-1345328965, arrayOf("hidden_recurring_pattern"), driver, "HiddenRecurringPattern.sq",
      "selectAlive",
      "SELECT hidden_recurring_pattern.key, hidden_recurring_pattern.created_at, hidden_recurring_pattern.updated_at, hidden_recurring_pattern.deleted_at, hidden_recurring_pattern.author_id FROM hidden_recurring_pattern WHERE deleted_at IS NULL") {
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3),
      cursor.getString(4)!!
    )
  }

  public fun selectAlive(): Query<Hidden_recurring_pattern> = selectAlive { key, created_at, updated_at,
      deleted_at, author_id ->
    Hidden_recurring_pattern(
      key,
      created_at,
      updated_at,
      deleted_at,
      author_id
    )
  }

  /**
   * Unlike selectAlive, this does not filter on deleted_at, so it also finds soft-deleted rows.
   * SelectByKeyQuery holds the key and binds it each time the query runs.
   */
  public fun <T : Any> selectByKey(key: String, mapper: (
    key: String,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
    author_id: String,
  ) -> T): Query<T> = SelectByKeyQuery(key) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3),
      cursor.getString(4)!!
    )
  }

  /**
   * The lambda's first parameter is named key_ so it does not clash with this method's key
   * parameter.
   */
  public fun selectByKey(key: String): Query<Hidden_recurring_pattern> = selectByKey(key) { key_,
      created_at, updated_at, deleted_at, author_id ->
    Hidden_recurring_pattern(
      key_,
      created_at,
      updated_at,
      deleted_at,
      author_id
    )
  }

  /**
   * Binds all five fields as given. A null deleted_at is stored as NULL, so the new row appears in
   * selectAlive.
   */
  public fun insert(hidden_recurring_pattern: Hidden_recurring_pattern): QueryResult<Long> {
    val result = driver.execute(-1402471185, """INSERT INTO hidden_recurring_pattern (key, created_at, updated_at, deleted_at, author_id) VALUES (?, ?, ?, ?, ?)""", 5) {
          bindString(0, hidden_recurring_pattern.key)
          bindLong(1, hidden_recurring_pattern.created_at)
          bindLong(2, hidden_recurring_pattern.updated_at)
          bindLong(3, hidden_recurring_pattern.deleted_at)
          bindString(4, hidden_recurring_pattern.author_id)
        }
    // Notifying after the execute makes any query listening on this table re-run and pick up the
    // new row.
    notifyQueries(-1402471185) { emit ->
      emit("hidden_recurring_pattern")
    }
    return result
  }

  /**
   * Clearing deleted_at makes the row visible to selectAlive again. If no row has this key,
   * nothing is changed.
   */
  public fun restore(updatedAt: Long, key: String): QueryResult<Long> {
    val result = driver.execute(-1386553576, """UPDATE hidden_recurring_pattern SET deleted_at = NULL, updated_at = ? WHERE key = ?""", 2) {
          bindLong(0, updatedAt)
          bindString(1, key)
        }
    notifyQueries(-1386553576) { emit ->
      emit("hidden_recurring_pattern")
    }
    return result
  }

  /**
   * Because deletedAt is nullable, passing null clears the mark, which has the same effect as
   * restore.
   */
  public fun softDelete(
    deletedAt: Long?,
    updatedAt: Long,
    key: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1337766485, """UPDATE hidden_recurring_pattern SET deleted_at = ?, updated_at = ? WHERE key = ?""", 3) {
          bindLong(0, deletedAt)
          bindLong(1, updatedAt)
          bindString(2, key)
        }
    notifyQueries(-1337766485) { emit ->
      emit("hidden_recurring_pattern")
    }
    return result
  }

  /**
   * The listener is keyed on the table name, not the key, so a write to any row of the table makes
   * this query re-run.
   */
  private inner class SelectByKeyQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("hidden_recurring_pattern", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("hidden_recurring_pattern", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1344047498, """SELECT hidden_recurring_pattern.key, hidden_recurring_pattern.created_at, hidden_recurring_pattern.updated_at, hidden_recurring_pattern.deleted_at, hidden_recurring_pattern.author_id FROM hidden_recurring_pattern WHERE key = ?""", mapper, 1) {
      bindString(0, key)
    }

    override fun toString(): String = "HiddenRecurringPattern.sq:selectByKey"
  }
}
