package app.moneta.feature.backup.platform

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.moneta.feature.backup.model.ExportTarget
import app.moneta.feature.backup.model.RestoreSource

import kotlinx.coroutines.CoroutineDispatcher

/**
 * Platform seam for backup I/O: filesystem, the "work directory" for staged files,
 * document IO, and SQLDelight driver factories.
 */
interface BackupPlatform {
    /** Private work directory staged files live in; created on access. */
    val workDirectory: String

    /** Dispatcher for the platform's backup mutation/IO. */
    val dispatcher: CoroutineDispatcher

    /** Absolute PATH of [workDirectory], without creating it. */
    val workDirectoryPath: String

    /** A SqlDriver bound to a FRESH database at [path] (absolute path), with [schema] applied. */
    fun createDatabase(path: String, schema: SqlSchema<QueryResult.Value<Unit>>): SqlDriver

    /** A SqlDriver on an EXISTING versioned database at [path], opened at the user_version stored
     * in its header. Fails when the file is not a versioned SQLite database. */
    fun openDatabase(path: String): SqlDriver

    /** The first [byteCount] bytes of the file at [path] (for SQLite header inspection); shorter if EOF. */
    fun readPrefix(path: String, byteCount: Int): ByteArray

    /** True when a file/db already exists at [path]. */
    fun exists(path: String): Boolean

    /** Delete the db file at [path] plus its SQLite side files (`-wal`/`-shm`/`-journal`). Idempotent. */
    fun deleteDatabaseFile(path: String)

    /**
     * Copy the file at [fromPath] into the export target and return the resolved file name.
     * Android: SAF document URI (direct stream).
     */
    fun writeDocument(target: ExportTarget, suggestedName: String, fromPath: String): String

    /** Copy the picked backup [source] to a file at [toPath] (for restore). */
    fun readDocument(source: RestoreSource, toPath: String)

    /** The first [byteCount] bytes of the backup [source] without materializing the whole file. */
    fun readDocumentPrefix(source: RestoreSource, byteCount: Int): ByteArray

    /** The bare file names directly inside [directory], in arbitrary order; empty when it doesn't
     * exist. Shallow by design. */
    fun listFileNames(directory: String): List<String>

    /** Read the UTF-8 contents of the file at [path], or null when it does not exist. */
    fun readText(path: String): String?

    /** Write [text] (UTF-8) to the file at [path], creating parent directories. */
    fun writeText(path: String, text: String)
}
