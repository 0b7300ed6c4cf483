package app.moneta.feature.backup.model

/**
 * A backup that has been read but not yet applied, and where its staged copy waits.
 */
@ConsistentCopyVisibility
data class PreparedRestore internal constructor(
    val info: BackupInfo,
    /** Path of the staged copy awaiting confirmation. */
    val stagingPath: String,
)
