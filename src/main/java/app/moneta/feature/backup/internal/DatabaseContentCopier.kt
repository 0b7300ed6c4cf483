package app.moneta.feature.backup.internal

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

/**
 * Copies domain table contents from one database to another. Tables in [EXCLUDED_TABLES] hold
 * metadata rather than domain content and are neither copied nor cleared.
 */
internal object DatabaseContentCopier {

  // Device-bound state, backup metadata and sync bookkeeping stay with their own database.
  val EXCLUDED_TABLES =
    setOf(
      "local_state",
      "backup_manifest",
      // SQLite's own locale stamp — written at creation, not data.
      "android_metadata",
      "sync_shadow",
      "sync_outbox",
      "sync_inbox",
    )

  fun tables(driver: SqlDriver): Set<String> =
    queryStrings(
        driver,
        "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%'",
      )
      .toSet() - EXCLUDED_TABLES

  /** Column names of each table that [tables] returns. */
  fun columnLayout(driver: SqlDriver): Map<String, Set<String>> =
    tables(driver).associateWith { table -> columns(driver, table).map { it.name }.toSet() }

  /**
   * Wipes all domain rows in [target] and copies every row of every domain table from [source].
   * The whole thing runs in one transaction on [target], so a mid-copy failure leaves [target]
   * as it was.
   *
   * @return the table names copied.
   */
  fun replaceContents(source: SqlDriver, target: SqlDriver): Set<String> {
    val sourceTables = tables(source)
    // Throws before anything is written, so a mismatch leaves the target untouched. Column sets
    // are not compared.
    check(sourceTables == tables(target)) { "table set mismatch" }
    // Deterministic order.
    val ordered = sourceTables.sorted()
    // Foreign keys are checked at commit, so tables may be filled in any order.
    RawTransacter(target).transaction {
      target.execute(null, "PRAGMA defer_foreign_keys = ON", 0)
      // Reading inside one source transaction keeps all tables from the same snapshot.
      RawTransacter(source).transaction {
        for (table in ordered) copyTable(source, target, table)
      }
    }
    return sourceTables
  }

  private fun copyTable(source: SqlDriver, target: SqlDriver, table: String) {
    // Target columns, not source: the INSERT is built on the target.
    val columns = columns(target, table)
    val cols = columns.joinToString(", ") { quote(it.name) }
    val placeholders = columns.joinToString(", ") { "?" }
    val insert = "INSERT INTO ${quote(table)} ($cols) VALUES ($placeholders)"

    // Cleared first so copied keys cannot collide with old rows. Dangling references in between
    // are tolerated until commit.
    target.execute(null, "DELETE FROM ${quote(table)}", 0)
    source.executeQuery(
      null,
      "SELECT $cols FROM ${quote(table)}",
      mapper = { cursor ->
        while (cursor.next().value) {
          // SELECT and INSERT list the same columns in the same order, so cursor index equals bind
          // index.
          target.execute(null, insert, columns.size) {
            columns.forEachIndexed { index, column ->
              when (column.kind) {
                // A SQL NULL reads as null and binds back as NULL.
                Kind.LONG -> bindLong(index, cursor.getLong(index))
                Kind.STRING -> bindString(index, cursor.getString(index))
                Kind.DOUBLE -> bindDouble(index, cursor.getDouble(index))
                Kind.BYTES -> bindBytes(index, cursor.getBytes(index))
              }
            }
          }
        }
        QueryResult.Unit
      },
      parameters = 0,
    )
  }

  private fun columns(driver: SqlDriver, table: String): List<Column> {
    val columns = mutableListOf<Column>()
    driver.executeQuery(
      null,
      "PRAGMA table_info(${quote(table)})",
      mapper = { cursor ->
        while (cursor.next().value) {
          // cid, name, type, notnull, dflt_value, pk — name is column 1, declared type column 2.
          val name = cursor.getString(1)!!
          val declaredType = cursor.getString(2).orEmpty()
          columns += Column(name, kindOf(declaredType))
        }
        QueryResult.Unit
      },
      parameters = 0,
    )
    return columns
  }

  /** Double-quoted SQL identifier, with embedded quotes doubled. */
  private fun quote(name: String): String = "\"" + name.replace("\"", "\"\"") + "\""

  private fun kindOf(declaredType: String): Kind {
    // Declared types are case-insensitive. For example "varchar(20)" contains CHAR and maps to
    // STRING, "BIGINT" maps to LONG, and "POINT" also maps to LONG because it contains INT.
    val type = declaredType.uppercase()
    return when {
      // SQLite's type affinity rules, in their documented order (INT wins over numeric names).
      "INT" in type -> Kind.LONG
      "CHAR" in type || "CLOB" in type || "TEXT" in type -> Kind.STRING
      "REAL" in type || "FLOA" in type || "DOUB" in type -> Kind.DOUBLE
      // Everything else, untyped columns included, copies as bytes.
      else -> Kind.BYTES
    }
  }

  private enum class Kind {
    LONG,
    STRING,
    DOUBLE,
    BYTES,
  }

  private class Column(val name: String, val kind: Kind)
}
