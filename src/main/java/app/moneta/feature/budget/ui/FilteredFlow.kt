/*
 * Each collection routes upstream values through FilterCollector, so the caller's collector never
 * receives negatives.
 */
package app.moneta.feature.budget.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class FilteredFlow(private val upstream: Flow<Int>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(FilterCollector(collector))
    }
}
