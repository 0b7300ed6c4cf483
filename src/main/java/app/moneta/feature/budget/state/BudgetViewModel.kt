package app.moneta.feature.budget.state

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.moneta.core.budget.BudgetService
import app.moneta.core.budget.BudgetSnapshot
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.common.DomainException
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.OperationFilter
import app.moneta.core.model.repository.AccountRepository
import app.moneta.core.model.repository.CategoryRepository
import app.moneta.core.model.repository.OperationRepository
import app.moneta.core.model.repository.PayeeRepository
import app.moneta.core.model.repository.RecurringOperationRepository
import app.moneta.core.model.repository.SettingsRepository

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.datetime.YearMonth
import kotlinx.datetime.minusMonth
import kotlinx.datetime.plusMonth

/**
 * View model of the budget screen. It combines the budget month snapshot with the
 * reference data the mapper needs and reacts to month navigation. Mutations validate and
 * throw [DomainException]s, which are surfaced as one-shot errors.
 *
 * @param initialMonth Month shown when the screen first opens.
 */
class BudgetViewModel(
    private val service: BudgetService,
    categories: CategoryRepository,
    accounts: AccountRepository,
    operations: OperationRepository,
    payees: PayeeRepository,
    private val settings: SettingsRepository,
    recurring: RecurringOperationRepository,
    initialMonth: YearMonth,
) : ViewModel() {

    private val month = MutableStateFlow(initialMonth)

    /**
     * flatMapLatest cancels the previous month's combined flows on navigation, so a stale month
     * can't overwrite the new one. The state stays Loading until every source has emitted once.
     * Upstream is kept for 5 seconds after the last subscriber leaves.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val state: StateFlow<BudgetUiState> = month.flatMapLatest { shown ->
        val from = shown.firstDay
        val till = shown.lastDay
        // combine's typed overloads take at most five flows, so payees and recurring operations
        // are paired into one source first.
        combine(
            service.observeMonth(shown),
            categories.observeCategories(includeArchived = true),
            accounts.observeAccounts(includeArchived = true),
            operations.observeOperations(OperationFilter(from = from, to = till)),
            payees.observePayees().combine(recurring.observeRecurringOperations()) { p, r -> p to r },
        ) { snapshot, allCategories, allAccounts, inMonth, rest ->
            val (allPayees, recurringOperations) = rest
            BudgetUiMapper.budget(
                snapshot = snapshot,
                allCategories = allCategories,
                allAccounts = allAccounts,
                operationsInMonth = inMonth,
                allPayees = allPayees,
                recurringOperations = recurringOperations,
            )
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), BudgetUiState.Loading)

    /**
     * Per-category spend of the month before the shown one, keyed by category id. Observed
     * separately from the main budget flow; empty while that month's snapshot isn't ready.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val lastMonthSpent: StateFlow<Map<CategoryId, Money>> = month.flatMapLatest { shown ->
        service.observeMonth(shown.minusMonth()).map { snapshot ->
            (snapshot as? BudgetSnapshot.Ready)?.month?.mainCurrency
                ?.let { currency -> AllocateUiMapper.lastMonthSpending(snapshot, currency) }
                ?: emptyMap()
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), emptyMap())

    /**
     * Errors sent while nobody collects wait in the buffer. Each error reaches only one collector
     * of errors.
     */
    private val errorChannel = Channel<DomainException>(Channel.BUFFERED)

    /** One-shot validation/domain errors. */
    val errors: Flow<DomainException> = errorChannel.receiveAsFlow()

    /** Navigates to a specific month. */
    fun showMonth(target: YearMonth) { month.value = target }

    /** Navigates one month forward. */
    fun showNextMonth() { month.value = month.value.plusMonth() }

    /** Navigates one month back. */
    fun showPreviousMonth() { month.value = month.value.minusMonth() }

    /**
     * Records [month] as the month budgeting starts from.
     */
    fun startBudget(month: YearMonth) {
        viewModelScope.launch { settings.setBudgetStartMonth(month) }
    }

    /**
     * Sets the allocated amount of a category in the shown month (the planning mutation).
     * [onDone] runs after the write succeeds. Denied writes land on [errors] instead.
     */
    fun setAllocated(categoryId: CategoryId, amount: Money, onDone: () -> Unit = {}) =
        act(onDone) { month -> service.setAllocated(categoryId, month, amount) }

    /**
     * Runs a validating budget write against the shown month, surfacing denied writes
     * as one-shot [errors].
     */
    private fun act(onDone: () -> Unit, action: suspend (YearMonth) -> Unit) {
        // Captured before launching, so the write targets the month shown when the user acted,
        // even if navigation changes the month before the coroutine runs.
        val current = month.value
        viewModelScope.launch {
            try {
                action(current)
            } catch (e: DomainException) {
                errorChannel.send(e)
                // A denied write skips onDone, so it only runs after a successful write.
                return@launch
            }
            try {
                // A DomainException thrown by onDone is also routed to errors. Other exceptions
                // are not caught here.
                onDone()
            } catch (e: DomainException) {
                errorChannel.send(e)
            }
        }
    }
}

/**
 * Five seconds, in milliseconds.
 */
internal const val STOP_TIMEOUT_MILLIS = 5_000L
