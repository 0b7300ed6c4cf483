package app.moneta.feature.operations.entry.debt

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.flow.FlowCollector

/** Shows each message in the [snackbar], as a named top-level collector. */
internal class SnackbarMessageCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // showSnackbar suspends until the snackbar is dismissed, so later messages wait their
        // turn.
        snackbar.showSnackbar(value)
    }
}
