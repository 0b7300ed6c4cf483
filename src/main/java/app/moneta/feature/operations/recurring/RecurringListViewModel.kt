/*
 * Builds the recurring-rule list state by combining rules, handled records, account, category and
 * payee references, and today's date. RecurringListMapper maps each combined snapshot, so an
 * emission from any source re-runs the mapping.
 */
package app.moneta.feature.operations.recurring

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.moneta.core.model.common.TodaySource
import app.moneta.core.model.repository.AccountRepository
import app.moneta.core.model.repository.CategoryRepository
import app.moneta.core.model.repository.PayeeRepository
import app.moneta.core.model.repository.RecurringOperationRepository
import app.moneta.feature.operations.recurring.logic.RecurringListMapper
import app.moneta.feature.operations.recurring.logic.RecurringRefs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Keeps upstream flows running five seconds after the last subscriber leaves, so resubscribing
 * within that window reuses the running collection.
 */
private const val STOP_TIMEOUT_MILLIS = 5_000L

/** Exposes the recurring rule list as UI state. */
class RecurringListViewModel(
  recurring: RecurringOperationRepository,
  accounts: AccountRepository,
  categories: CategoryRepository,
  payees: PayeeRepository,
  today: TodaySource,
) : ViewModel() {

  /**
   * Includes archived accounts and categories; combine waits until each of the three flows has
   * emitted once.
   */
  private val refs: Flow<RecurringRefs> = combine(
    accounts.observeAccounts(includeArchived = true),
    categories.observeCategories(includeArchived = true),
    payees.observePayees(),
  ) { acc, cats, pys -> RecurringRefs(acc, cats, pys) }

  /**
   * Stays Loading until all four sources have emitted at least once; after that, each emission
   * yields a fresh Ready.
   */
  val state: StateFlow<RecurringListState> = combine(
    recurring.observeRecurringOperations(),
    recurring.observeHandled(),
    refs,
    today.observeToday(),
  ) { rules, handled, refs, asOf -> RecurringListState.Ready(RecurringListMapper.map(rules, handled, refs, asOf)) }
    .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), RecurringListState.Loading)
}
