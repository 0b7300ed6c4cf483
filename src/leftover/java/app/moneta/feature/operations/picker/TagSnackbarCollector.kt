/*
 * Works like PayeeSnackbarCollector: each emit waits for showSnackbar to return before the next
 * string is collected.
 */
package app.moneta.feature.operations.picker

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.flow.FlowCollector

private class TagSnackbarCollector(private val snackbar: SnackbarHostState) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbar.showSnackbar(value)
    }
}
