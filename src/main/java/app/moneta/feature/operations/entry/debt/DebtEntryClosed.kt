/*
 * Navigates back once for each emission of the view model's closed flow.
 */
package app.moneta.feature.operations.entry.debt

import app.moneta.core.navigation.Navigator

internal suspend fun collectClosed(viewModel: DebtEntryViewModel, navigator: Navigator) {
    viewModel.closed.collect(NavigateBackCollector(navigator))
}
