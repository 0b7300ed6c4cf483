/*
 * Collects viewModel.closed and calls navigator.navigateBack once per emitted value, ignoring the
 * value. It runs until the flow ends or the coroutine is cancelled.
 */
package app.moneta.feature.operations.entry

import app.moneta.core.navigation.Navigator

import kotlinx.coroutines.CoroutineScope

private class EntryClosedNavigation(
    val viewModel: EntryViewModel,
    val navigator: Navigator
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.closed.collect { _ ->
            navigator.navigateBack()
        }
    }
}
