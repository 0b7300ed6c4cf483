/*
 * Implements BackupPlatform on Android, keeping staged files in a "backup" folder under the app's
 * no-backup files directory and exchanging backup archives with content URIs through the content
 * resolver. SQLDelight drivers are built on absolute database paths. createDatabase first deletes
 * any existing file and its side files. openDatabase instead reads the 100-byte SQLite header
 * through readPrefix and opens the file at the user_version stored there. The exposed dispatcher
 * is Dispatchers.IO, which suits the blocking file and stream calls below.
 */
package app.moneta.feature.backup.platform

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns

import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import app.moneta.feature.backup.internal.SqliteHeader
import app.moneta.feature.backup.model.ExportTarget
import app.moneta.feature.backup.model.RestoreSource

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class AndroidBackupPlatform(private val context: Context) : BackupPlatform {
    override val dispatcher: CoroutineDispatcher = Dispatchers.IO

    /**
     * Each read of this property calls mkdirs, so the directory exists afterwards;
     * workDirectoryPath builds the same path without creating anything.
     */
    override val workDirectory: String
        get() = File(context.noBackupFilesDir, WORK_DIR_NAME).apply { mkdirs() }.absolutePath

    override val workDirectoryPath: String
        get() = File(context.noBackupFilesDir, WORK_DIR_NAME).absolutePath

    override fun createDatabase(path: String, schema: SqlSchema<QueryResult.Value<Unit>>): SqlDriver {
        // Wipe any existing file plus SQLite side files so AndroidSqliteDriver
        // always creates the target version fresh (its create() runs only on a truly new
        // database).
        deleteDatabaseFile(path)
        return AndroidSqliteDriver(schema = schema, context = context, name = path)
    }

    override fun openDatabase(path: String): SqlDriver {
        // Recover the file's stored version from the header so the Callback migration target
        // (schema.version) matches what AndroidSqliteDriver compares against the file's
        // PRAGMA user_version.
        val storedVersion = SqliteHeader.parse(readPrefix(path, HEADER_BYTES))?.userVersion
            ?.takeIf { it > 0L }
            ?: error("Not a versioned SQLite database")
        // The schema's version equals the file's stored user_version, so the open helper finds no
        // version difference and should never call create or migrate, which is why both throw. A
        // header that fails to parse, or a user_version of 0, fails earlier with "Not a versioned
        // SQLite database".
        val schema = object : SqlSchema<QueryResult.Value<Unit>> {
            override val version: Long = storedVersion
            override fun create(driver: SqlDriver): QueryResult.Value<Unit> =
                error("Unexpected create")

            override fun migrate(
                driver: SqlDriver,
                oldVersion: Long,
                newVersion: Long,
                vararg callbacks: AfterVersion,
            ): QueryResult.Value<Unit> = error("Unexpected migrate")
        }
        return AndroidSqliteDriver(
            schema = schema,
            context = context,
            name = path,
            callback = AndroidSqliteDriver.Callback(schema),
        )
    }

    override fun readPrefix(path: String, byteCount: Int): ByteArray = RandomAccessFile(path, "r").use { raf ->
        val buf = ByteArray(byteCount)
        var total = 0
        // A single read may return fewer bytes than requested, so the loop repeats until byteCount
        // bytes are read or read returns -1; copyOf then trims the buffer, so a 40-byte file with
        // byteCount 100 yields 40 bytes.
        while (total < byteCount) {
            val read = raf.read(buf, total, byteCount - total)
            if (read < 0) break
            total += read
        }
        buf.copyOf(total)
    }

    override fun exists(path: String): Boolean = File(path).exists()

    override fun deleteDatabaseFile(path: String) {
        // The side files are removed too, so a stale WAL or journal is never paired with a new
        // database at the same path; deleting a missing file just returns false.
        listOf(path, "$path-wal", "$path-shm", "$path-journal").forEach { File(it).delete() }
    }

    override fun writeDocument(target: ExportTarget, suggestedName: String, fromPath: String): String {
        // Any other ExportTarget variant fails here with IllegalArgumentException before anything
        // is opened.
        require(target is ExportTarget.Document) { "Directory export is not supported on Android" }
        val uri = Uri.parse(target.location)
        try {
            // A null stream becomes an IOException inside the try, so it goes through the same
            // cleanup as a failed copy.
            openForWriting(uri)?.use { out -> File(fromPath).inputStream().use { input -> input.copyTo(out) } }
                ?: throw IOException("Cannot open output stream")
        } catch (t: Throwable) {
            // Best-effort: remove a partially-written archive so a failed export leaves no clutter.
            runCatching { DocumentsContract.deleteDocument(context.contentResolver, uri) }
            // The original error is rethrown unchanged; a failure while deleting the document is
            // swallowed by runCatching.
            throw t
        }
        // Prefer the document's actual name over the suggested one.
        return displayName(uri) ?: suggestedName
    }

    // Try "wt" (write + truncate) first and fall back to plain "w" when the provider rejects it.
    private fun openForWriting(uri: Uri) = try {
        context.contentResolver.openOutputStream(uri, "wt")
    } catch (_: FileNotFoundException) {
        // The plain "w" mode is retried after either of the two exception types.
        context.contentResolver.openOutputStream(uri, "w")
    } catch (_: IllegalArgumentException) {
        context.contentResolver.openOutputStream(uri, "w")
    }

    override fun readDocument(source: RestoreSource, toPath: String) {
        val input = context.contentResolver.openInputStream(Uri.parse(source.location))
            ?: throw IOException("Cannot open input stream")
        // The parent directories are created so that FileOutputStream can open a staged path
        // inside a folder that does not exist yet.
        File(toPath).absoluteFile.parentFile?.mkdirs()
        input.use { stream ->
            FileOutputStream(toPath).use { out -> stream.copyTo(out) }
        }
    }

    override fun readDocumentPrefix(source: RestoreSource, byteCount: Int): ByteArray {
        val input = context.contentResolver.openInputStream(Uri.parse(source.location))
            ?: throw IOException("Cannot open input stream")
        return input.use { stream ->
            val buf = ByteArray(byteCount)
            var total = 0
            // Provider streams can return partial reads, so this uses the same
            // fill-until-full-or-EOF loop as readPrefix.
            while (total < byteCount) {
                val read = stream.read(buf, total, byteCount - total)
                if (read < 0) break
                total += read
            }
            buf.copyOf(total)
        }
    }

    /**
     * File.list returns null when the path is not a directory or cannot be read, and orEmpty turns
     * that into an empty list.
     */
    override fun listFileNames(directory: String): List<String> = File(directory).list()?.toList().orEmpty()

    override fun readText(path: String): String? = File(path).let { if (it.exists()) it.readText() else null }

    override fun writeText(path: String, text: String) {
        File(path).also { it.absoluteFile.parentFile?.mkdirs() }.writeText(text)
    }

    /**
     * Any exception from the query becomes null, as does a cursor with no rows, and writeDocument
     * then falls back to the suggested name.
     */
    private fun displayName(uri: Uri): String? = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
    }.getOrNull()

    private companion object {
        const val WORK_DIR_NAME = "backup"
        // 100 bytes is the size of the SQLite file header, which holds user_version.
        const val HEADER_BYTES = 100
    }
}
