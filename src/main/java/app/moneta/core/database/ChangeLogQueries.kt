/*
 * Reads and writes the change_log table through a SQLDelight driver. Each select returns a Query
 * that maps cursor columns, in SELECT order, either to a caller's mapper or to Change_log. Each
 * write then notifies listeners on change_log so those queries re-run. Rows are read in seq order,
 * and markSyncedUpTo flags every row at or below a given seq as synced.
 */
package app.moneta.core.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class ChangeLogQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun <T : Any> selectAll(mapper: (
    seq: Long,
    entity_type: String,
    entity_id: String,
    change_type: String,
    changed_at: Long,
    synced: Long,
  ) -> T): Query<T> = Query(560919406, arrayOf("change_log"), driver, "ChangeLog.sq", "selectAll",
      "SELECT change_log.seq, change_log.entity_type, change_log.entity_id, change_log.change_type, change_log.changed_at, change_log.synced FROM change_log ORDER BY seq") {
      // Column indexes follow the SELECT list; the !! asserts each column is non-null, so a NULL
      // value throws instead of reaching the mapper.
      cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!
    )
  }

  public fun selectAll(): Query<Change_log> = selectAll { seq, entity_type, entity_id, change_type,
      changed_at, synced ->
    Change_log(
      seq,
      entity_type,
      entity_id,
      change_type,
      changed_at,
      synced
    )
  }

  /**
   * Same columns as selectAll but only rows with synced = 0, oldest seq first, so the last row's
   * seq covers the whole batch.
   */
  public fun <T : Any> selectUnsynced(mapper: (
    seq: Long,
    entity_type: String,
    entity_id: String,
    change_type: String,
    changed_at: Long,
    synced: Long,
  ) -> T): Query<T> = Query(-1831304538, arrayOf("change_log"), driver, "ChangeLog.sq",
      "selectUnsynced",
      "SELECT change_log.seq, change_log.entity_type, change_log.entity_id, change_log.change_type, change_log.changed_at, change_log.synced FROM change_log WHERE synced = 0 ORDER BY seq") {
      cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!
    )
  }

  public fun selectUnsynced(): Query<Change_log> = selectUnsynced { seq, entity_type, entity_id,
      change_type, changed_at, synced ->
    Change_log(
      seq,
      entity_type,
      entity_id,
      change_type,
      changed_at,
      synced
    )
  }

  public fun insert(
    entityType: String,
    entityId: String,
    changeType: String,
    changedAt: Long,
  ): QueryResult<Long> {
    // seq and synced are not bound here, so their values on a new row come from the table
    // definition.
    val result = driver.execute(-1941329168,
        """
        |INSERT INTO change_log (entity_type, entity_id, change_type, changed_at)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, entityType)
          bindString(1, entityId)
          bindString(2, changeType)
          bindLong(3, changedAt)
        }
    // Notifies listeners registered for change_log, so active selectAll and selectUnsynced queries
    // re-run and see the new row.
    notifyQueries(-1941329168) { emit ->
      emit("change_log")
    }
    return result
  }

  public fun markSyncedUpTo(seq: Long): QueryResult<Long> {
    // The match is inclusive: with seq 7, every row whose seq is 7 or lower gets synced = 1,
    // including rows already synced, and rows above 7 are untouched.
    val result = driver.execute(-1612662284, """UPDATE change_log SET synced = 1 WHERE seq <= ?""",
        1) {
          bindLong(0, seq)
        }
    notifyQueries(-1612662284) { emit ->
      emit("change_log")
    }
    return result
  }
}
