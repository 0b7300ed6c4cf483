package app.moneta.feature.budget.state

import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.Money
import kotlinx.datetime.YearMonth

/**
 * State of the Allocate screen. [Ready.free] is the money left to allocate, net of the amounts
 * budgeted so far.
 *
 * [Unavailable] when the current month has no active budget to allocate from.
 */
sealed interface AllocateUiState {
    data object Loading : AllocateUiState

    /**
     * Items list each group's header before its rows, in group order; previousMonth is always one
     * month before month.
     */
    data class Ready(
        val month: YearMonth,
        val previousMonth: YearMonth,
        val mainCurrency: CurrencyCode,
        val free: Money,
        val items: List<AllocateItem>,
    ) : AllocateUiState {
        /** The allocatable rows, ignoring which group they belong to. */
        val rows: List<AllocateRow>
            get() = items.filterIsInstance<AllocateRow>()
    }

    data object Unavailable : AllocateUiState
}
