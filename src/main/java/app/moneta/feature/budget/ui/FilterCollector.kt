/*
 * Forwards only non-negative values downstream: -1 is dropped, while 0 and 5 pass through.
 */
package app.moneta.feature.budget.ui

import kotlinx.coroutines.flow.FlowCollector

public class FilterCollector(private val downstream: FlowCollector<Int>) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value >= 0) downstream.emit(value)
    }
}
