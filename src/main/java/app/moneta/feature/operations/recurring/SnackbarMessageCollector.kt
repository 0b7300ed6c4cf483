package app.moneta.feature.operations.recurring

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Тривиальный коллектор: пересылает каждое сообщение формы во snackbar.
 */
private class SnackbarMessageCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // showSnackbar suspends until this snackbar is dismissed, so the next message waits behind
        // it.
        snackbar.showSnackbar(value)
    }
}
