/*
 * Shows each view model message as a snackbar, one after another, awaiting each.
 */
package app.moneta.feature.debts.person

import androidx.compose.material3.SnackbarHostState

private suspend fun collectMessages(
    viewModel: DebtPersonViewModel,
    snackbar: SnackbarHostState,
) {
    viewModel.messages.collect { snackbar.showSnackbar(it) }
}
