package app.moneta.feature.backup.model

import kotlin.time.Instant

/**
 * What a restore left behind.
 */
data class RestoreResult(
    /** When the restored backup was created. */
    val backupCreatedAt: Instant,
    /** Path of the safety copy of the data that was replaced. */
    val safetyCopyPath: String,
)
