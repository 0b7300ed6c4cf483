package app.moneta.feature.backup

import app.moneta.feature.backup.model.ExportResult
import app.moneta.feature.backup.model.ExportTarget
import app.moneta.feature.backup.model.PreparedRestore
import app.moneta.feature.backup.model.RestoreResult
import app.moneta.feature.backup.model.RestoreSource
import kotlin.time.Instant

/**
 * The backup/restore operations the UI depends on. [BackupService] implements it.
 */
public interface BackupOperations {
    /** Prepares a restore from [source]; apply it with [restore] or drop it with [discard]. */
    public suspend fun prepareRestore(source: RestoreSource): PreparedRestore

    /** Applies [prepared]. */
    public suspend fun restore(prepared: PreparedRestore): RestoreResult

    /** Drops [prepared] without applying it (restore canceled). */
    public fun discard(prepared: PreparedRestore)

    /** Exports to [target]. */
    public suspend fun export(target: ExportTarget): ExportResult

    /** When the last export happened, or null when there was none. */
    public suspend fun lastExportAt(): Instant?

    /** The default export filename. */
    public fun suggestedFileName(): String
}
