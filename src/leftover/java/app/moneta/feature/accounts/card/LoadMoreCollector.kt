/*
 * Flow collector that ignores each emitted value and calls onLoadMore once per emission.
 */
package app.moneta.feature.accounts.card

import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreCollector(private val onLoadMore: () -> Unit) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        onLoadMore()
    }
}
