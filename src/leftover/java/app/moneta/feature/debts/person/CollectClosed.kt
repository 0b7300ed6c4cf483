/*
 * Navigates back on every value the view model's closed stream emits.
 */
package app.moneta.feature.debts.person

import app.moneta.core.navigation.Navigator

private suspend fun collectClosed(
    viewModel: DebtPersonViewModel,
    navigator: Navigator,
) {
    viewModel.closed.collect { navigator.navigateBack() }
}
