package app.moneta.feature.backup.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.moneta.core.model.common.FamilyMembership
import app.moneta.feature.backup.BackupOperations
import app.moneta.feature.backup.model.BackupException
import app.moneta.feature.backup.model.ExportTarget
import app.moneta.feature.backup.model.PreparedRestore
import app.moneta.feature.backup.model.RestoreSource

import kotlin.time.Instant

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Coordinates manual backup export and destructive restore.
 */
class BackupViewModel(
    private val operations: BackupOperations,
    membership: FamilyMembership = FamilyMembership.None,
) : ViewModel() {

    // Restore session awaiting confirmation; the UI state only carries its
    // metadata through ConfirmRestore.
    private var prepared: PreparedRestore? = null

    private val _state = MutableStateFlow<BackupUiState>(BackupUiState.Idle)
    val state: StateFlow<BackupUiState> = _state.asStateFlow()

    private val exportedAt = MutableStateFlow<Instant?>(null)

    /**
     * Persisted successful-export timestamp, overlaid by this process's most
     * recent export.
     */
    val lastExport: StateFlow<LastExport> =
        flow {
            // Storage is read once per upstream start. After STOP_TIMEOUT_MS with no collectors
            // the flow restarts and reads it again.
            val stored = operations.lastExportAt()
            // A non-null export from this process overrides the stored value, so a fresh export
            // shows without re-reading storage.
            emitAll(
                exportedAt.map { recorded ->
                    when (val instant = recorded ?: stored) {
                        // Only when neither this process nor storage has an export time.
                        null -> LastExport.Never
                        else -> LastExport.At(instant)
                    }
                }
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), LastExport.Loading)

    /**
     * Whether the user belongs to a family. Restore is refused while this is
     * true.
     */
    val restoreBlocked: StateFlow<Boolean> = membership.observeInFamily()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = false,
        )

    /** File name suggested for a new export. */
    fun suggestedFileName(): String = operations.suggestedFileName()

    /**
     * Writes a backup to [target] and moves to [BackupUiState.Exported] with the
     * file name and creation time. Ignored while another operation is busy.
     */
    fun export(target: ExportTarget) {
        if (_state.value.isBusy) return
        _state.value = BackupUiState.Exporting
        viewModelScope.launch {
            _state.value = try {
                val result = operations.export(target)
                // Set before the Exported state, so lastExport already holds the new time when
                // Exported is shown.
                exportedAt.value = result.createdAt
                BackupUiState.Exported(result.fileName, result.createdAt)
            } catch (error: BackupException) {
                BackupUiState.Failed(error.error)
            }
        }
    }

    /**
     * Prepares a restore from [source] and surfaces only its summary, so the user
     * confirms before the restore runs.
     *
     * Refused while another operation is busy or restore is blocked.
     */
    fun selectRestoreSource(source: RestoreSource) {
        // restoreBlocked is shared eagerly, so its value is current here even with no UI
        // collector.
        if (_state.value.isBusy || restoreBlocked.value) return
        _state.value = BackupUiState.PreparingRestore
        viewModelScope.launch {
            _state.value = try {
                val session = operations.prepareRestore(source)
                prepared = session
                BackupUiState.ConfirmRestore(session.info)
            } catch (error: BackupException) {
                BackupUiState.Failed(error.error)
            }
        }
    }

    /**
     * Restores the prepared backup, only from [BackupUiState.ConfirmRestore]. On
     * success [BackupUiState.Restored] carries the backup's creation time.
     */
    fun confirmRestore() {
        // Cleared before the coroutine starts and paired with the Restoring state, so a second
        // confirm returns early and the session reaches restore only once.
        val session = prepared ?: return
        if (_state.value !is BackupUiState.ConfirmRestore || restoreBlocked.value) return
        _state.value = BackupUiState.Restoring
        prepared = null
        viewModelScope.launch {
            _state.value = try {
                val result = operations.restore(session)
                BackupUiState.Restored(result.backupCreatedAt)
            } catch (error: BackupException) {
                BackupUiState.Failed(error.error)
            }
        }
    }

    /** User declined the prepared restore; drop and discard the session. */
    fun cancelRestore() {
        val session = prepared ?: return
        if (_state.value !is BackupUiState.ConfirmRestore) return
        prepared = null
        _state.value = BackupUiState.Idle
        // The state is reset before the discard call runs.
        operations.discard(session)
    }

    /**
     * Returns to rest after a notice is acknowledged.
     *
     * A no-op in every other state.
     */
    fun dismiss() {
        // ConfirmRestore is kept so its session can only leave through confirmRestore or
        // cancelRestore. Busy states also stay until their coroutine finishes.
        when (_state.value) {
            is BackupUiState.Exported,
            is BackupUiState.Restored,
            is BackupUiState.Failed,
                -> Unit

            else -> return
        }
        _state.value = BackupUiState.Idle
    }

    /** Discards any unconfirmed restore session. */
    override fun onCleared() {
        // A session left in ConfirmRestore is never confirmed or cancelled, so it is discarded
        // here.
        prepared?.let(operations::discard)
        prepared = null
    }

    private companion object {
        /**
         * Keeps lastExport's upstream alive through collection gaps shorter than 5 seconds.
         */
        const val STOP_TIMEOUT_MS: Long = 5_000L
    }
}
