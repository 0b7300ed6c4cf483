package app.moneta.feature.operations.entry.debt

import app.moneta.core.navigation.Navigator

import kotlinx.coroutines.flow.FlowCollector

/** Pops the screen on each [DebtEntryViewModel.closed] emission, as a named top-level collector. */
internal class NavigateBackCollector(
    private val navigator: Navigator,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Each emission pops one screen, so two emissions navigate back twice.
        navigator.navigateBack()
    }
}
