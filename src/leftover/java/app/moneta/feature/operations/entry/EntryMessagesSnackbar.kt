/*
 * Collects viewModel.messages and shows each one as a snackbar. Because showSnackbar suspends
 * until the snackbar is dismissed, later messages are shown one after another rather than
 * overlapping.
 */
package app.moneta.feature.operations.entry

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.CoroutineScope

private class EntryMessagesSnackbar(
    val viewModel: EntryViewModel,
    val snackbarHostState: SnackbarHostState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.messages.collect { msg ->
            snackbarHostState.showSnackbar(msg)
        }
    }
}
