@file:JvmName("DatabaseContentCopierKt")

package app.moneta.feature.backup.internal

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

/** First-column strings of each row of [sql]; a null value reads as empty. */
internal fun queryStrings(driver: SqlDriver, sql: String): List<String> {
  val values = mutableListOf<String>()
  driver.executeQuery(
    null,
    sql,
    mapper = { cursor ->
      while (cursor.next().value) {
        // A NULL and an empty string both come back as "".
        values += cursor.getString(0).orEmpty()
      }
      QueryResult.Unit
    },
    parameters = 0,
  )
  return values
}
