/*
 * Implements BackupFilePicker on Android with two activity-result launchers. One creates a
 * document with the SQLite MIME type, and the other opens an existing document. The returned URI
 * is converted to a string and wrapped in the model type each callback expects.
 */
package app.moneta.feature.backup.ui.picker

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import app.moneta.feature.backup.model.ExportTarget
import app.moneta.feature.backup.model.RestoreSource

/**
 * `ACTION_CREATE_DOCUMENT`/`ACTION_OPEN_DOCUMENT` через Storage Access Framework: оба
 * возвращают URI из системного диалога, который передаётся как
 * [ExportTarget.Document]/[RestoreSource]. При отмене колбэк не вызывается.
 */
@Composable
public fun rememberBackupFilePicker(
    onExportTarget: (ExportTarget) -> Unit,
    onRestoreSource: (RestoreSource) -> Unit,
): BackupFilePicker {
    // The launchers register their result lambdas once. Reading these states makes a result reach
    // the newest callbacks passed on recomposition, not the ones from the first composition.
    val currentOnExportTarget = rememberUpdatedState(onExportTarget)
    val currentOnRestoreSource = rememberUpdatedState(onRestoreSource)

    val createDocument =
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.CreateDocument(SQLITE_MIME_TYPE),
        ) { uri -> uri?.let { currentOnExportTarget.value(ExportTarget.Document(it.toString())) } }
    val openDocument =
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.OpenDocument(),
        ) { uri -> uri?.let { currentOnRestoreSource.value(RestoreSource(it.toString())) } }

    // Keyed on both launchers, so the same picker object is returned across recompositions for as
    // long as the launchers stay the same.
    return remember(createDocument, openDocument) {
        object : BackupFilePicker {
            override fun pickExportTarget(suggestedName: String) {
                createDocument.launch(suggestedName)
            }

            override fun pickRestoreSource() {
                // The open filter accepts every MIME type, so a restore file can be chosen however
                // the system labels it.
                openDocument.launch(arrayOf("*/*"))
            }
        }
    }
}

private const val SQLITE_MIME_TYPE = "application/vnd.sqlite3"
