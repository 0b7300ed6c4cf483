/*
 * Streams one date's operations and keeps only the transfers among them.
 */
package app.moneta.feature.analytics.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.moneta.core.model.operation.Operation
import app.moneta.core.model.operation.OperationDetails
import app.moneta.core.model.operation.OperationFilter
import app.moneta.core.model.repository.OperationRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.datetime.LocalDate

internal class DayTransfersViewModel(operations: OperationRepository, date: LocalDate) : ViewModel() {
    /**
     * The filter uses the same date for both bounds, so the query covers a single day. Every
     * operation of that day is loaded, and transfers are picked out in memory. Before the first
     * result, the list is empty, just as for a day with no transfers. Upstream stops 5 s after the
     * last subscriber leaves.
     */
    val transfers: StateFlow<List<Operation>> =
        operations
            .observeOperations(OperationFilter(from = date, to = date))
            .map { it.filter { o -> o.details is OperationDetails.Transfer } }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
}
