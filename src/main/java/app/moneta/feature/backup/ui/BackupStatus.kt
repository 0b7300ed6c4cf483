package app.moneta.feature.backup.ui

/**
 * A backup status line: its text, tagged as progress, success or error.
 */
sealed interface BackupStatus {
    /**
     * Every variant carries text, so callers can show the line without matching on its kind.
     */
    val text: String

    data class Progress(
        override val text: String,
    ) : BackupStatus

    data class Success(
        override val text: String,
    ) : BackupStatus

    data class Error(
        override val text: String,
    ) : BackupStatus
}
