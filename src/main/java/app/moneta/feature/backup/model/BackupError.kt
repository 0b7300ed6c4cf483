package app.moneta.feature.backup.model

/**
 * Everything a backup or restore can be refused for.
 */
sealed interface BackupError {

    /** The file is not a backup. */
    data object NotABackup : BackupError

    /** The backup file is damaged. */
    data object Corrupted : BackupError

    /**
     * The file's format version is not one this build supports.
     */
    data class UnsupportedFormat(
        val formatVersion: Long,
        val supportedFormatVersion: Long,
    ) : BackupError

    /**
     * The backup was written by a newer Moneta than this build supports.
     */
    data class NewerVersion(
        val backupVersion: Long,
        val supportedVersion: Long,
    ) : BackupError

    /** A migration step failed. */
    data object MigrationFailed : BackupError

    /**
     * The restore failed and was rolled back.
     */
    data object RolledBack : BackupError

    /** An I/O failure. */
    data object Io : BackupError
}
