/*
 * Reads and writes rows of a setting table and a key/value local_state table through one
 * SqlDriver. The select functions return Query objects whose SQL runs each time the query is
 * executed, and they register listeners under a table name. Each write calls notifyQueries with
 * that same table name, so the listeners re-run and see the change. Setting reads skip rows whose
 * deleted_at is set.
 */
package app.moneta.core.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class SettingQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position in SELECT order. Every column except deleted_at is
   * non-null-asserted, so a NULL in any of the others throws while mapping.
   */
  public fun <T : Any> selectAllSettings(mapper: (
    key: String,
    value: String,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
    author_id: String,
  ) -> T): Query<T> = Query(165980437, arrayOf("setting"), driver, "Setting.sq", "selectAllSettings",
      "SELECT setting.key, setting.value, setting.created_at, setting.updated_at, setting.deleted_at, setting.author_id FROM setting WHERE deleted_at IS NULL") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4),
      cursor.getString(5)!!
    )
  }

  /**
   * Builds a Setting from the six columns in the same order. The value arrives as value_.
   */
  public fun selectAllSettings(): Query<Setting> = selectAllSettings { key, value_, created_at,
      updated_at, deleted_at, author_id ->
    Setting(
      key,
      value_,
      created_at,
      updated_at,
      deleted_at,
      author_id
    )
  }

  /**
   * A row matches only when its key equals the argument and deleted_at is NULL, so soft-deleted
   * settings read as absent.
   */
  public fun <T : Any> selectSetting(key: String, mapper: (
    key: String,
    value: String,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
    author_id: String,
  ) -> T): Query<T> = SelectSettingQuery(key) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4),
      cursor.getString(5)!!
    )
  }

  public fun selectSetting(key: String): Query<Setting> = selectSetting(key) { key_, value_,
      created_at, updated_at, deleted_at, author_id ->
    Setting(
      key_,
      value_,
      created_at,
      updated_at,
      deleted_at,
      author_id
    )
  }

  /**
   * Only the value column is read, and getString(0)!! throws if a stored value is NULL.
   */
  public fun selectLocal(key: String): Query<String> = SelectLocalQuery(key) { cursor ->
    cursor.getString(0)!!
  }

  public fun insertSetting(setting: Setting): QueryResult<Long> {
    // Binds the six parameters in column order; a null deleted_at is bound as SQL NULL.
    val result = driver.execute(143262372,
        "INSERT INTO setting (key, value, created_at, updated_at, deleted_at, author_id) VALUES (?, ?, ?, ?, ?, ?)", 6) {
          bindString(0, setting.key)
          bindString(1, setting.value_)
          bindLong(2, setting.created_at)
          bindLong(3, setting.updated_at)
          bindLong(4, setting.deleted_at)
          bindString(5, setting.author_id)
        }
    // Emitting "setting" after the write wakes the listeners registered by the setting selects;
    // without it they would keep stale results.
    notifyQueries(143262372) { emit ->
      emit("setting")
    }
    return result
  }

  public fun updateSetting(
    value: String,
    updatedAt: Long,
    key: String,
  ): QueryResult<Long> {
    // Matches by key alone, so it also updates soft-deleted rows. created_at and author_id are
    // left unchanged.
    val result = driver.execute(-841180524, "UPDATE setting SET value = ?, updated_at = ? WHERE key = ?", 3) {
          bindString(0, value)
          bindLong(1, updatedAt)
          bindString(2, key)
        }
    notifyQueries(-841180524) { emit ->
      emit("setting")
    }
    return result
  }

  public fun insertLocal(key: String, value: String): QueryResult<Long> {
    // Unlike upsertLocal, this never replaces an existing row, so any uniqueness constraint on key
    // makes a duplicate insert fail.
    val result = driver.execute(1500108991, "INSERT INTO local_state (key, value) VALUES (?, ?)", 2) {
          bindString(0, key)
          bindString(1, value)
        }
    notifyQueries(1500108991) { emit ->
      emit("local_state")
    }
    return result
  }

  public fun upsertLocal(key: String, value: String): QueryResult<Long> {
    // On a uniqueness conflict SQLite deletes the old row and inserts the new one. For example,
    // upsertLocal("a","2") after "a"="1" makes selectLocal("a") read "2".
    val result = driver.execute(1018502153, "INSERT OR REPLACE INTO local_state (key, value) VALUES (?, ?)", 2) {
          bindString(0, key)
          bindString(1, value)
        }
    notifyQueries(1018502153) { emit ->
      emit("local_state")
    }
    return result
  }

  /**
   * Keeps the key and rebinds it on every execute, so a re-run after a notification reads the same
   * key again.
   */
  private inner class SelectSettingQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      // The "setting" name must match what insertSetting and updateSetting emit, or this query is
      // never refreshed.
      driver.addListener("setting", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("setting", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1378225921,
        "SELECT setting.key, setting.value, setting.created_at, setting.updated_at, setting.deleted_at, setting.author_id FROM setting WHERE key = ? AND deleted_at IS NULL",
        mapper, 1) {
      bindString(0, key)
    }

    override fun toString(): String = "Setting.sq:selectSetting"
  }

  /**
   * Same pattern as SelectSettingQuery, but it listens on local_state, which insertLocal and
   * upsertLocal notify.
   */
  private inner class SelectLocalQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("local_state", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("local_state", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1818712156, "SELECT value FROM local_state WHERE key = ?", mapper, 1) {
      bindString(0, key)
    }

    override fun toString(): String = "Setting.sq:selectLocal"
  }
}
