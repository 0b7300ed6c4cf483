package app.moneta.feature.operations.recurring

import app.moneta.core.navigation.Navigator

/**
 * «Закрыть экран» по [RecurringFormViewModel.closed]: каждый сигнал передаётся в [NavigateBackCollector].
 */
private class ClosedObserver(
    private val viewModel: RecurringFormViewModel,
    private val navigator: Navigator,
) {
    suspend fun collect() {
        // Suspends until closed completes or its coroutine is cancelled, so run it separately.
        viewModel.closed.collect(NavigateBackCollector(navigator))
    }
}
