/*
 * Shows each message from the view model in the snackbar, one after another.
 */
package app.moneta.feature.operations.entry.debt

import androidx.compose.material3.SnackbarHostState

internal suspend fun collectMessages(viewModel: DebtEntryViewModel, snackbar: SnackbarHostState) {
    viewModel.messages.collect(SnackbarMessageCollector(snackbar))
}
