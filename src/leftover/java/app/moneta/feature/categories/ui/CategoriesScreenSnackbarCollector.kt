/*
 * Collects a flow of strings and shows each value as a snackbar on the given host.
 */
package app.moneta.feature.categories.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

private class CategoriesScreenSnackbarCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // This suspends until the snackbar goes away, so later messages wait their turn.
        snackbar.showSnackbar(value)
    }
}
