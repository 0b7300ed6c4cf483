package app.moneta.feature.backup.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import app.moneta.feature.backup.settings.BackupUiState
import app.moneta.feature.backup.settings.BackupViewModel
import app.moneta.feature.backup.settings.LastExport
import app.moneta.feature.backup.ui.picker.rememberBackupFilePicker

import kotlin.time.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * The "Back up & restore" section: wires [BackupViewModel] to [rememberBackupFilePicker],
 * reads the VM state with `collectAsState`, resolves the suggested file name when an export is
 * started, and lets [BackupSectionContent] render.
 */
@Composable
fun BackupSection(
    model: BackupViewModel,
    modifier: Modifier = Modifier,
) {
    // Each flow is collected into state, so a change to any of the three recomposes this section.
    val state by model.state.collectAsState()
    val lastExport by model.lastExport.collectAsState()
    val restoreBlocked by model.restoreBlocked.collectAsState()
    // The picker's callbacks forward to the VM's `export` and `selectRestoreSource`.
    val picker =
        rememberBackupFilePicker(
            onExportTarget = remember(model) { { target -> model.export(target) } },
            onRestoreSource = remember(model) { { source -> model.selectRestoreSource(source) } },
        )
    // The render zone is hoisted out of the stateless content; `today` anchors the restore
    // dialog's backup-date label.
    val zone = remember { TimeZone.currentSystemDefault() }
    // Remembered with no keys, so the date is taken once and stays fixed while the section remains
    // in composition, even past midnight.
    val today =
        remember {
            Clock.System
                .now()
                .toLocalDateTime(zone)
                .date
        }
    // Callbacks are remembered against model and picker so the lambdas keep their identity across
    // recompositions. The export lambda asks for the file name when the user taps, not at
    // composition, so each export's suggested name is taken at the moment it starts.
    BackupSectionContent(
        state = state,
        lastExport = lastExport,
        timeZone = zone,
        today = today,
        onExport = remember(picker, model) { { picker.pickExportTarget(model.suggestedFileName()) } },
        onRestore = remember(picker) { { picker.pickRestoreSource() } },
        onDismissStatus = remember(model) { { model.dismiss() } },
        onConfirmRestore = remember(model) { { model.confirmRestore() } },
        onCancelRestore = remember(model) { { model.cancelRestore() } },
        modifier = modifier,
        restoreBlocked = restoreBlocked,
    )
}

/**
 * Stateless body of [BackupSection] with every state and callback hoisted: the backup card, plus
 * the restore confirmation dialog while the state is [BackupUiState.ConfirmRestore].
 */
@Composable
fun BackupSectionContent(
    state: BackupUiState,
    lastExport: LastExport,
    timeZone: TimeZone,
    today: LocalDate,
    onExport: () -> Unit,
    onRestore: () -> Unit,
    onDismissStatus: () -> Unit,
    onConfirmRestore: () -> Unit,
    onCancelRestore: () -> Unit,
    modifier: Modifier = Modifier,
    restoreBlocked: Boolean = false,
) {
    BackupCard(
        lastExport = lastExport,
        state = state,
        timeZone = timeZone,
        today = today,
        onExport = onExport,
        onRestore = onRestore,
        onDismissStatus = onDismissStatus,
        modifier = modifier,
        restoreBlocked = restoreBlocked,
    )

    // A restore only proceeds after the user confirms it in this dialog.
    if (state is BackupUiState.ConfirmRestore) {
        // Rebuilt on every recomposition while the state stays ConfirmRestore; the dialog leaves
        // composition once the state moves on.
        val confirmation = state.info.confirmation(timeZone, today)
        RestoreConfirmDialog(
            confirmation = confirmation,
            onConfirm = onConfirmRestore,
            onCancel = onCancelRestore,
        )
    }
}
