package app.moneta.feature.backup.internal

import kotlin.time.Instant

/** Backup metadata stored in the `backup_manifest` table (not a domain table). */
internal data class BackupManifest(
  val format: String,
  val formatVersion: Long,
  val schemaVersion: Long,
  val createdAt: Instant,
)
