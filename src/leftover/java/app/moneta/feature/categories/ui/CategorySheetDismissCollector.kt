/*
 * Calls the given dismiss callback each time the collected unit flow emits.
 */
package app.moneta.feature.categories.ui

import kotlinx.coroutines.flow.FlowCollector

private class CategorySheetDismissCollector(
    private val onDismiss: () -> Unit,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        onDismiss()
    }
}
