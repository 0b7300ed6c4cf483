package app.moneta.feature.backup

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.moneta.feature.backup.internal.BackupManifest
import app.moneta.feature.backup.internal.DatabaseContentCopier
import app.moneta.feature.backup.internal.RawTransacter
import app.moneta.feature.backup.internal.SqliteHeader
import app.moneta.feature.backup.internal.checkpoint
import app.moneta.feature.backup.internal.integrityOk
import app.moneta.feature.backup.internal.readManifest
import app.moneta.feature.backup.internal.writeTo
import app.moneta.feature.backup.model.BackupError
import app.moneta.feature.backup.model.BackupException
import app.moneta.feature.backup.model.BackupFileFormat
import app.moneta.feature.backup.model.BackupInfo
import app.moneta.feature.backup.model.ExportResult
import app.moneta.feature.backup.model.ExportTarget
import app.moneta.feature.backup.model.PreparedRestore
import app.moneta.feature.backup.model.RestoreResult
import app.moneta.feature.backup.model.RestoreSource
import app.moneta.feature.backup.platform.BackupPlatform
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.withContext
import kotlinx.datetime.TimeZone

/**
 * The single orchestrator behind [BackupOperations]. Every side effect
 * reaches it through [platform] ([BackupPlatform]) — the service itself
 * is pure engine + sequencing.
 *
 * Exports are written to a private staging file first and only then
 * handed to [BackupPlatform.writeDocument].
 *
 * [clock]/[timeZone] supply the current time and zone used for
 * timestamps and file names.
 */
internal class BackupService(
    private val liveDriver: SqlDriver,
    private val platform: BackupPlatform,
    private val schema: SqlSchema<QueryResult.Value<Unit>>,
    private val clock: Clock,
    private val timeZone: () -> TimeZone,
) : BackupOperations {

    private val exportStaging: String get() = "${platform.workDirectory}/export-staging.sqlite"
    private val preRestore: String get() = "${platform.workDirectory}/pre-restore.sqlite"

    // Marker of the last successful export, kept under the work directory.
    private val lastExportFile: String get() = "${platform.workDirectoryPath}/last-export"

    override fun suggestedFileName(): String = BackupFileFormat.defaultFileName(clock.now(), timeZone())

    override suspend fun lastExportAt(): Instant? =
        withContext(platform.dispatcher) {
            // Best-effort: a storage failure or an unparseable marker degrades
            // to "never exported" rather than inventing a date.
            try {
                // The marker holds epoch milliseconds as decimal text. Surrounding whitespace is
                // trimmed before parsing.
                platform.readText(lastExportFile)?.trim()?.toLongOrNull()?.let(Instant::fromEpochMilliseconds)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                null
            }
        }

    // Written only after the export document was written; failures to record
    // the marker are ignored.
    private fun rememberExport(createdAt: Instant) {
        try {
            platform.writeText(lastExportFile, createdAt.toEpochMilliseconds().toString())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
        }
    }

    /**
     * createdAt is read once and reused for the manifest, the file name, the result and the
     * last-export marker, so all four carry the same instant.
     */
    override suspend fun export(target: ExportTarget): ExportResult = withContext(platform.dispatcher) {
        val createdAt = clock.now()
        val stagingPath = exportStaging
        try {
            val result =
                guard(BackupError.Io) {
                    writeSnapshot(stagingPath, createdAt)
                    val location =
                        platform.writeDocument(
                            target = target,
                            suggestedName = BackupFileFormat.defaultFileName(createdAt, timeZone()),
                            fromPath = stagingPath,
                        )
                    ExportResult(location, createdAt, schema.version)
                }
            // Reached only when the guarded block returned, so a failed export never moves the
            // marker. Marker failures are swallowed inside rememberExport.
            rememberExport(createdAt)
            result
        } finally {
            // Runs on success as well: by then writeDocument has taken what it needs from the
            // staging file.
            platform.deleteDatabaseFile(stagingPath)
        }
    }

    override suspend fun prepareRestore(source: RestoreSource): PreparedRestore = withContext(platform.dispatcher) {
        val workDirectory = platform.workDirectory

        // Reap staging files left behind by earlier prepares.
        guard(BackupError.Io) {
            for (name in platform.listFileNames(workDirectory)) {
                if (name.startsWith(STAGING_PREFIX)) {
                    platform.deleteDatabaseFile("$workDirectory/$name")
                }
            }
        }

        // The SQLite file header occupies the first 100 bytes.
        guard(BackupError.Io) { checkHeader(platform.readDocumentPrefix(source, SqliteHeader.SIZE)) }

        // The random name keeps each prepare's file distinct. The prefix lets the reaping loop
        // above find it, so a later prepare also deletes an earlier, still-unused prepared file.
        val stagingPath = "$workDirectory/${STAGING_PREFIX}${Uuid.random()}.sqlite"
        try {
            guard(BackupError.Io) { platform.readDocument(source, stagingPath) }
            // The copied bytes can differ from what was validated when
            // picked — validate what was ACTUALLY copied.
            val header = guard(BackupError.Io) { checkHeader(platform.readPrefix(stagingPath, SqliteHeader.SIZE)) }

            val manifest =
                guard(BackupError.Corrupted) {
                    val staged = platform.openDatabase(stagingPath)
                    staged.use {
                        // NotABackup, and the other BackupExceptions below, pass through
                        // guard(Corrupted) unchanged. Only unexpected failures become Corrupted.
                        val manifest = readManifest(staged) ?: throw BackupException(BackupError.NotABackup)
                        if (manifest.format != "moneta-backup") throw BackupException(BackupError.NotABackup)
                        // 1 is the only format version writeSnapshot produces. Lower versions are
                        // accepted.
                        if (manifest.formatVersion > BackupFileFormat.FORMAT_VERSION) {
                            throw BackupException(
                                BackupError.UnsupportedFormat(
                                    manifest.formatVersion,
                                    BackupFileFormat.FORMAT_VERSION,
                                ),
                            )
                        }
                        // A manifest contradicting the header is a corrupted
                        // file, not something to trust.
                        if (manifest.schemaVersion != header.userVersion) throw BackupException(BackupError.Corrupted)
                        if (!integrityOk(staged)) throw BackupException(BackupError.Corrupted)

                        // Strip the backup markers so the staged copy becomes a
                        // plain database ready for import.
                        staged.execute(null, "DROP TABLE backup_manifest", 0)
                        staged.execute(null, "PRAGMA application_id = 0", 0)

                        val stagedVersion = header.userVersion
                        if (stagedVersion < schema.version) {
                            try {
                                // Migration and the user_version bump run in one transaction
                                // block, so the stored version is only raised together with the
                                // migrated schema.
                                RawTransacter(staged).transaction {
                                    schema.migrate(staged, stagedVersion, schema.version)
                                    staged.execute(null, "PRAGMA user_version = ${schema.version}", 0)
                                }
                            } catch (ce: CancellationException) {
                                throw ce
                            } catch (t: Throwable) {
                                // Wrapped as a BackupException so the enclosing guard forwards
                                // MigrationFailed instead of turning it into Corrupted.
                                throw BackupException(BackupError.MigrationFailed, t)
                            }
                        }
                        // Import-compatibility check at prepare time, while
                        // the staged copy is still a file: the destructive
                        // step in `restore` must only ever replace rows
                        // with rows that fit the live schema — a backup
                        // from an incompatible schema must fail here, not
                        // mid-overwrite.
                        if (
                            DatabaseContentCopier.columnLayout(staged)
                            != DatabaseContentCopier.columnLayout(liveDriver)
                        ) {
                            // A differing column layout is reported as Corrupted, the same as
                            // other unusable content.
                            throw BackupException(BackupError.Corrupted)
                        }
                        // Fold write-ahead frames into the single file so the
                        // copier reads a complete database.
                        checkpoint(staged)
                        manifest
                    }
                }

            PreparedRestore(
                info =
                    BackupInfo(
                        createdAt = manifest.createdAt,
                        schemaVersion = header.userVersion,
                        needsMigration = header.userVersion < schema.version,
                    ),
                stagingPath = stagingPath,
            )
        } catch (t: Throwable) {
            // Any failure, cancellation included, removes the staging file. On success it is kept
            // for restore or discard.
            platform.deleteDatabaseFile(stagingPath)
            throw t
        }
    }

    override suspend fun restore(prepared: PreparedRestore): RestoreResult =
        withContext(platform.dispatcher) {
            // Prepared results are caller data: refuse anything outside this
            // process's own staging directory so a forged path can never steer
            // the copier at a foreign file.
            val stagingPath = prepared.stagingPath
            // The trailing slash matters. With work directory "/w", "/w/restore-staging-a.sqlite"
            // passes, but "/wx/a.sqlite" and "/w/../a.sqlite" are refused.
            val insideOwnStaging =
                stagingPath.startsWith("${platform.workDirectory}/") && ".." !in stagingPath
            if (!insideOwnStaging) throw BackupException(BackupError.Io)
            // Own the staging file from here on: every failure path below is a
            // dead end for this prepared result, so reaping is unconditional.
            try {
                // This path is hit when the file was already consumed, discarded or reaped by a
                // later prepare.
                if (!platform.exists(stagingPath)) throw BackupException(BackupError.Io)
                // Recovery point first: its failure leaves live data untouched,
                // so it reports as a plain I/O error.
                val preRestorePath = preRestore
                // The recovery point always goes to the same fixed path, so only the most recent
                // one is kept.
                guard(BackupError.Io) { writeSnapshot(preRestorePath, clock.now()) }
                // From here a failure MAY be partial — the recovery point above
                // allows the previous data to be restored, so say exactly that.
                val staged = guard(BackupError.RolledBack) { platform.openDatabase(stagingPath) }
                val tables =
                    try {
                        guard(BackupError.RolledBack) { DatabaseContentCopier.replaceContents(staged, liveDriver) }
                    } finally {
                        // Close failures are dropped so they cannot replace the copier's result or
                        // exception.
                        runCatching { staged.close() }
                    }
                // Only reached after a complete copy, so observers re-query the replaced tables.
                liveDriver.notifyListeners(*tables.toTypedArray())
                RestoreResult(backupCreatedAt = prepared.info.createdAt, safetyCopyPath = preRestorePath)
            } finally {
                // The staging file is deleted on success too, so a PreparedRestore can be restored
                // at most once.
                platform.deleteDatabaseFile(stagingPath)
            }
        }

    override fun discard(prepared: PreparedRestore) {
        platform.deleteDatabaseFile(prepared.stagingPath)
    }

    // ── Internals ───────────────────────────────────────────────────

    /**
     * Writes a backup of the live database to [path]: a copy of its
     * contents followed by the manifest row.
     */
    private fun writeSnapshot(path: String, createdAt: Instant) {
        val backing = platform.createDatabase(path, schema)
        backing.use {
            // The manifest row is written only after the content copy.
            DatabaseContentCopier.replaceContents(liveDriver, backing)
            BackupManifest("moneta-backup", BackupFileFormat.FORMAT_VERSION, schema.version, createdAt).writeTo(backing)
        }
    }

    private fun checkHeader(bytes: ByteArray): SqliteHeader {
        val header = SqliteHeader.parse(bytes)
        if (header == null || header.applicationId != BackupFileFormat.APPLICATION_ID || header.userVersion < 1) {
            throw BackupException(BackupError.NotABackup)
        }
        // For example, header version 6 against schema 5 gives NewerVersion(6, 5).
        if (header.userVersion > schema.version) {
            throw BackupException(BackupError.NewerVersion(header.userVersion, schema.version))
        }
        return header
    }

    /**
     * Runs [block], forwarding any [BackupException] unchanged and folding
     * every other failure into [error].
     */
    private inline fun <T> guard(error: BackupError, block: () -> T): T =
        try {
            block()
        } catch (e: BackupException) {
            // Domain errors are caught first so they keep their own variant instead of being
            // re-wrapped as [error].
            throw e
        } catch (ce: kotlinx.coroutines.CancellationException) {
            // Structured cancellation must propagate intact, never be wrapped
            // into a domain variant.
            throw ce
        } catch (t: Throwable) {
            throw BackupException(error, t)
        }

    private companion object {
        const val STAGING_PREFIX = "restore-staging-"
    }
}
