package app.moneta.feature.accounts.card

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Shows each emitted string as a snackbar. Because showSnackbar suspends until the snackbar is
 * dismissed, messages appear one after another.
 */
internal class SnackbarMessageCollector(private val snackbarHostState: SnackbarHostState) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbarHostState.showSnackbar(value)
    }
}
