package app.moneta.feature.backup.model

import kotlin.time.Instant

/**
 * A backup was written out.
 */
data class ExportResult(
    val fileName: String,
    val createdAt: Instant,
    val schemaVersion: Long,
)
