/*
 * Exposes one envelope's month as a StateFlow built from the budget service and five repositories,
 * and sends allocation edits back to the service. The state is recomputed whenever any source
 * emits, mapping the latest values through BudgetUiMapper.envelope. It stays Loading until every
 * source has emitted at least once. Edits run as coroutines in viewModelScope, and DomainException
 * failures go to a buffered channel read through errors rather than into state.
 */
package app.moneta.feature.budget.state

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.moneta.core.budget.BudgetService
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.common.DomainException
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.OperationFilter
import app.moneta.core.model.repository.AccountRepository
import app.moneta.core.model.repository.CategoryRepository
import app.moneta.core.model.repository.OperationRepository
import app.moneta.core.model.repository.PayeeRepository
import app.moneta.core.model.repository.RecurringOperationRepository

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.datetime.YearMonth

/**
 * State holder for one envelope's month: the envelope, its month operations and
 * [setAllocated]. Domain failures are sent to [errors].
 */
class EnvelopeViewModel(
    private val service: BudgetService,
    categories: CategoryRepository,
    accounts: AccountRepository,
    operations: OperationRepository,
    payees: PayeeRepository,
    recurring: RecurringOperationRepository,
    private val categoryId: CategoryId,
    private val month: YearMonth,
) : ViewModel() {

    /**
     * Payees and recurring operations are paired first because combine has typed overloads for at
     * most five flows, and the pair is destructured in the lambda. Operations are limited to the
     * month's first to last day. Upstream collection starts with the first subscriber and stops
     * STOP_TIMEOUT_MILLIS after the last one leaves.
     */
    val state: StateFlow<EnvelopeUiState> = combine(
        service.observeMonth(month),
        categories.observeCategories(includeArchived = true),
        accounts.observeAccounts(includeArchived = true),
        operations.observeOperations(
            OperationFilter(from = month.firstDay, to = month.lastDay),
        ),
        payees.observePayees().combine(recurring.observeRecurringOperations()) { ps, rs -> ps to rs },
    ) { snapshot, categories, accounts, operations, (payees, recurring) ->
        BudgetUiMapper.envelope(
            snapshot = snapshot,
            categoryId = categoryId,
            categories = categories,
            accounts = accounts,
            operations = operations,
            payees = payees,
            recurring = recurring,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), EnvelopeUiState.Loading)

    /**
     * Buffered, so send does not suspend while the buffer has room, and errors raised with no
     * collector wait until one starts.
     */
    private val errorChannel = Channel<DomainException>(Channel.BUFFERED)
    /**
     * receiveAsFlow hands each error to only one collector, so two collectors split the errors
     * instead of both seeing each one.
     */
    val errors: Flow<DomainException> = errorChannel.receiveAsFlow()

    /**
     * Returns at once, and the service call and any DomainException happen later in the launched
     * coroutine.
     */
    fun setAllocated(amount: Money) = act { service.setAllocated(categoryId, month, amount) }

    private fun act(action: suspend () -> Unit) {
        // The coroutine is cancelled with viewModelScope when the ViewModel is cleared, which also
        // cancels an unfinished action.
        viewModelScope.launch {
            try {
                action()
            } catch (e: DomainException) {
                // Only DomainException is caught, and other exceptions are left to the scope.
                errorChannel.send(e)
            }
        }
    }
}
