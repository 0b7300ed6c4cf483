/*
 * Each collect wraps the downstream collector in NonNegativeFilterCollector, so negative upstream
 * values never reach it.
 */
package app.moneta.feature.accounts.card

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NonNegativeFilterFlow(private val upstream: Flow<Int>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(NonNegativeFilterCollector(collector))
    }
}
