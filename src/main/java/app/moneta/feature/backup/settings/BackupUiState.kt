/*
 * Models each step of a backup export or restore as one state value, from idle through
 * confirmation to a result or failure, and derives from it whether an operation is under way.
 */
package app.moneta.feature.backup.settings

import app.moneta.feature.backup.model.BackupError
import app.moneta.feature.backup.model.BackupInfo
import kotlin.time.Instant

sealed interface BackupUiState {
    data object Idle : BackupUiState
    data object Exporting : BackupUiState
    data object PreparingRestore : BackupUiState
    data class ConfirmRestore(val info: BackupInfo) : BackupUiState
    data object Restoring : BackupUiState
    data class Exported(val fileName: String, val createdAt: Instant) : BackupUiState
    data class Restored(val backupCreatedAt: Instant) : BackupUiState
    data class Failed(val error: BackupError) : BackupUiState

    /**
     * True from Exporting through Restoring, including ConfirmRestore, so waiting for the user's
     * confirmation still counts as busy; the when has no else branch, so a new state must be
     * classified here.
     */
    val isBusy: Boolean
        get() = when (this) {
            is BackupUiState.Exporting -> true
            is BackupUiState.PreparingRestore -> true
            is BackupUiState.ConfirmRestore -> true
            is BackupUiState.Restoring -> true
            is BackupUiState.Idle -> false
            is BackupUiState.Exported -> false
            is BackupUiState.Restored -> false
            is BackupUiState.Failed -> false
        }
}
