/*
 * Passes values of zero or more on to the wrapped collector and drops negative ones.
 */
package app.moneta.feature.accounts.card

import kotlinx.coroutines.flow.FlowCollector

class NonNegativeFilterCollector(private val collector: FlowCollector<Int>) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // For example, -1 is dropped, while 0 and 3 are forwarded.
        if (value >= 0) collector.emit(value)
    }
}
