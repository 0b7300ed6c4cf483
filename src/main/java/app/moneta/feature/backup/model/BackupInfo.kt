package app.moneta.feature.backup.model

import kotlin.time.Instant

/** What is known about a backup file. */
data class BackupInfo(
    /** The backup's creation time. */
    val createdAt: Instant,
    /** The schema version the backup was written with. */
    val schemaVersion: Long,
    /**
     * `true` when the backup has to be migrated before it can be restored.
     */
    val needsMigration: Boolean,
)
