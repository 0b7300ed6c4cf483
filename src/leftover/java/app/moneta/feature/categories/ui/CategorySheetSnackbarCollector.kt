/*
 * Shows each string from the collected flow as a snackbar on the supplied host state.
 */
package app.moneta.feature.categories.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

private class CategorySheetSnackbarCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // The suspension lasts while the snackbar is visible, so emissions never overlap on
        // screen.
        snackbar.showSnackbar(value)
    }
}
