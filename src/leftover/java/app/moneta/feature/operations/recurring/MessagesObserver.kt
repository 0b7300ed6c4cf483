package app.moneta.feature.operations.recurring

import androidx.compose.material3.SnackbarHostState

/**
 * Наблюдает [RecurringFormViewModel.messages] и показывает каждое сообщение во [snackbar]
 * через [SnackbarMessageCollector].
 */
private class MessagesObserver(
    private val viewModel: RecurringFormViewModel,
    private val snackbar: SnackbarHostState,
) {
    suspend fun collect() {
        // Suspends until messages completes or the caller is cancelled, and shows messages one
        // after another.
        viewModel.messages.collect(SnackbarMessageCollector(snackbar))
    }
}
