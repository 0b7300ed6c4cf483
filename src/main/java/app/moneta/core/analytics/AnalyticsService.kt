package app.moneta.core.analytics

import app.moneta.core.budget.RateTable
import app.moneta.core.model.account.Account
import app.moneta.core.model.budget.BudgetAllocation
import app.moneta.core.model.category.Category
import app.moneta.core.model.common.TodaySource
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.operation.Operation
import app.moneta.core.model.rate.ExchangeRate
import app.moneta.core.model.recurring.RecurringOperation
import app.moneta.core.model.recurring.RecurringPatternKey
import app.moneta.core.model.repository.AccountRepository
import app.moneta.core.model.repository.BudgetRepository
import app.moneta.core.model.repository.CategoryRepository
import app.moneta.core.model.repository.ExchangeRateRepository
import app.moneta.core.model.repository.HiddenRecurringPatternRepository
import app.moneta.core.model.repository.OperationRepository
import app.moneta.core.model.repository.RecurringOperationRepository
import app.moneta.core.model.repository.SettingsRepository

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.*
import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth

/**
 * Reads the live book (settings, accounts, categories, operations, allocations,
 * templates, hidden patterns, rates) reactively, folds it into an [AnalyticsInput],
 * and emits an [AnalyticsState] that re-derives on every change to any input.
 *
 * The fold runs on [computeDispatcher]. The rate slice covers every non-main
 * account currency, both directions, fetched over an effectively-open date window.
 * Analytics is read-only apart from toggling pattern-hiding, which it exposes here.
 */
public class AnalyticsService(
  private val settings: SettingsRepository,
  private val accounts: AccountRepository,
  private val categories: CategoryRepository,
  private val operations: OperationRepository,
  private val budget: BudgetRepository,
  private val recurring: RecurringOperationRepository,
  private val hidden: HiddenRecurringPatternRepository,
  private val rates: ExchangeRateRepository,
  private val today: TodaySource,
  private val computeDispatcher: CoroutineDispatcher,
) {
  /**
   * The live built book.
   *
   * @return a cold flow that re-derives the [AnalyticsBook] whenever any input
   *   changes, or [AnalyticsState.NotConfigured] while no main currency is set
   */
  public fun observeBook(): Flow<AnalyticsState> =
    settings.observeBudgetSettings()
      .distinctUntilChanged()
      .flatMapLatest { budgetSettings ->
        val main = budgetSettings?.mainCurrency
        // flatMapLatest cancels any running configured pipeline once the main currency is cleared.
        if (main == null) {
          flowOf(AnalyticsState.NotConfigured)
        } else {
          // A change to the main currency or the start month tears down and rebuilds the whole
          // pipeline below.
          observeConfigured(main, budgetSettings?.startMonth)
        }
      }

  private fun observeConfigured(main: CurrencyCode, startMonth: YearMonth?): Flow<AnalyticsState> {
    // Archived accounts are included so their currencies still get rates and their history still
    // folds into the book.
    val accountsFlow = accounts.observeAccounts(includeArchived = true)
    // The rate subscriptions restart only when the set of non-main account currencies changes.
    // Adding an account in a currency already present, or renaming one, leaves the existing rate
    // queries running, and transformLatest cancels the old queries when the set does change.
    val ratesFlow = accountsFlow
      .map { list ->
        list.asSequence().map { it.currency }.filter { it != main }.toSet()
      }
      .distinctUntilChanged()
      .transformLatest { currencies -> emitAll(observeRates(currencies, main)) }

    // LocalDate→AnalyticsInput builder over all the latest-value slots except the
    // "today" slot, which the second stage supplies.
    val inputOnDay = combine(
      accountsFlow,
      categories.observeCategories(includeArchived = true),
      operations.observeOperations(),
      budget.observeAllocations(ALLOCATIONS_FROM, ALLOCATIONS_TO),
      recurring.observeRecurringOperations(),
      hidden.observeHidden(),
      ratesFlow,
    ) { values ->
      { day: LocalDate ->
        AnalyticsInput(
          mainCurrency = main,
          budgetStartMonth = startMonth,
          accounts = values[0] as List<Account>,
          categories = values[1] as List<Category>,
          operations = values[2] as List<Operation>,
          allocations = values[3] as List<BudgetAllocation>,
          recurringOperations = values[4] as List<RecurringOperation>,
          hiddenPatterns = values[5] as Set<RecurringPatternKey>,
          rates = RateTable(values[6] as List<ExchangeRate>, main),
          today = day,
        )
      }
    }

    // Rebuild when any input changes or the calendar day rolls over (`today`).
    return combine(inputOnDay, today.observeToday()) { input, day ->
      AnalyticsState.Ready(AnalyticsBook.build(input(day)))
    }.flowOn(computeDispatcher)
  }

  /**
   * All rates between the main currency and every other account currency, across
   * the full date span, in both directions. Reactive, so editing a rate reflows.
   * No other-currency accounts means no rates to fetch.
   */
  private fun observeRates(
    currencies: Set<CurrencyCode>,
    main: CurrencyCode,
  ): Flow<List<ExchangeRate>> {
    // combine over an empty list completes without emitting, which would stall the outer combine
    // forever, so the empty case emits one empty list instead.
    if (currencies.isEmpty()) return flowOf(emptyList())
    // Two queries per currency, so {USD, EUR} against main yields four flows.
    val flows = currencies.flatMap { code ->
      listOf(
        rates.observeRates(code, main, RATES_FROM, RATES_TO),
        rates.observeRates(main, code, RATES_FROM, RATES_TO),
      )
    }
    // Nothing is emitted until every rate query has produced its first list. Each currency
    // contributes its code→main rates followed by its main→code rates.
    return combine(flows) { lists -> lists.flatMap { list -> list } }
  }

  /** Marks a detected pattern hidden. */
  public suspend fun hidePattern(key: RecurringPatternKey) {
    hidden.hide(key)
  }

  /** Un-marks a hidden pattern. */
  public suspend fun unhidePattern(key: RecurringPatternKey) {
    hidden.unhide(key)
  }

  private companion object {
    // Effectively-open date window for the rate fetch.
    val RATES_FROM: LocalDate = LocalDate(1900, 1, 1)
    val RATES_TO: LocalDate = LocalDate(2999, 12, 31)
    /**
     * The allocations use the same effectively-open window as the rates, so every stored month is
     * read.
     */
    val ALLOCATIONS_FROM: YearMonth = YearMonth(1900, 1)
    val ALLOCATIONS_TO: YearMonth = YearMonth(2999, 12)
  }
}
