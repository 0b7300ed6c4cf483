@file:JvmName("BackupManifestKt")

package app.moneta.feature.backup.internal

import app.cash.sqldelight.db.SqlDriver
import kotlin.time.Instant

private const val KEY_FORMAT = "format"
private const val KEY_FORMAT_VERSION = "format_version"
private const val KEY_SCHEMA_VERSION = "schema_version"
private const val KEY_CREATED_AT = "created_at"

internal fun BackupManifest.writeTo(driver: SqlDriver) {
  // CREATE TABLE has no IF NOT EXISTS, so writing a manifest into a database that already has one
  // throws, and the table and its rows commit together.
  RawTransacter(driver).transaction {
    driver.execute(
      null,
      "CREATE TABLE backup_manifest (key TEXT NOT NULL PRIMARY KEY, value TEXT NOT NULL)",
      0,
    )
    // Every field is stored as text. Instant.toString gives ISO-8601, which Instant.parse in
    // readManifest reads back.
    listOf(
        KEY_FORMAT to format,
        KEY_FORMAT_VERSION to formatVersion.toString(),
        KEY_SCHEMA_VERSION to schemaVersion.toString(),
        KEY_CREATED_AT to createdAt.toString(),
      )
      .forEach { (key, value) ->
        driver.execute(
          null,
          "INSERT INTO backup_manifest (key, value) VALUES (?, ?)",
          2,
        ) {
          bindString(0, key)
          bindString(1, value)
        }
      }
  }
  // Stamped last, once the manifest is in.
  driver.execute(null, "PRAGMA application_id = 1297371723", 0)
  // Fold the WAL into the main file.
  checkpoint(driver)
}

/**
 * Reads the manifest of a backup database, or `null` if there is no `backup_manifest` table or
 * one of its fields is missing or malformed.
 */
internal fun readManifest(driver: SqlDriver): BackupManifest? {
  // Checked first because selecting from a missing table would throw instead of returning null.
  val hasTable =
    queryStrings(
        driver,
        "SELECT name FROM sqlite_master WHERE type = 'table' AND name = 'backup_manifest'",
      )
      .isNotEmpty()
  if (!hasTable) return null

  // Key and value joined by a newline, split again at the first one.
  val values = mutableMapOf<String, String>()
  // queryStrings reads only the first column. Keys contain no newline, so newlines inside a value
  // survive the split.
  queryStrings(driver, "SELECT key || char(10) || value FROM backup_manifest")
    .forEach { row -> values[row.substringBefore('\n')] = row.substringAfter('\n') }

  // Any missing or malformed field reads as no manifest.
  return runCatching {
      BackupManifest(
        format = values.getValue(KEY_FORMAT),
        formatVersion = values.getValue(KEY_FORMAT_VERSION).toLong(),
        schemaVersion = values.getValue(KEY_SCHEMA_VERSION).toLong(),
        createdAt = Instant.parse(values.getValue(KEY_CREATED_AT)),
      )
    }
    .getOrNull()
}

/** `PRAGMA quick_check` result plus `foreign_key_check`, both clean. */
internal fun integrityOk(driver: SqlDriver): Boolean {
  // quick_check yields exactly one "ok" row when it finds nothing. Any other rows describe
  // problems.
  return queryStrings(driver, "PRAGMA quick_check") == listOf("ok") &&
    queryStrings(driver, "PRAGMA foreign_key_check").isEmpty()
}

/** Folds the WAL into the main database file. */
internal fun checkpoint(driver: SqlDriver) {
  queryStrings(driver, "PRAGMA wal_checkpoint(TRUNCATE)")
}
