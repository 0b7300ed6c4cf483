/*
 * For each skipped occurrence key, shows a short snackbar with an undo action, and asks the view
 * model to unskip that key if the user taps the action.
 */
package app.moneta.feature.accounts.card

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import app.moneta.core.model.recurring.OccurrenceKey
import kotlinx.coroutines.flow.FlowCollector

internal class SkippedOccurrenceCollector(
    private val snackbarHostState: SnackbarHostState,
    private val viewModel: AccountCardViewModel,
) : FlowCollector<OccurrenceKey> {
    override suspend fun emit(key: OccurrenceKey) {
        // showSnackbar suspends until the snackbar is dismissed or its action is tapped, so keys
        // are handled one at a time.
        val result = snackbarHostState.showSnackbar(
            message = "Пропущено",
            actionLabel = "Вернуть",
            withDismissAction = false,
            duration = SnackbarDuration.Short,
        )
        if (result == SnackbarResult.ActionPerformed) {
            viewModel.unskip(key)
        }
    }
}
