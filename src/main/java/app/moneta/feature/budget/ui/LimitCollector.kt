/*
 * Each emission advances the held limit to SpendingWindow.nextLimit of its current value; the
 * emitted value itself is never read.
 */
package app.moneta.feature.budget.ui

import androidx.compose.runtime.MutableIntState

import app.moneta.feature.budget.state.SpendingWindow

import kotlinx.coroutines.flow.FlowCollector

internal class LimitCollector(private val limit: MutableIntState) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        limit.intValue = SpendingWindow.nextLimit(limit.intValue)
    }
}
