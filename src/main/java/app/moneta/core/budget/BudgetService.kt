package app.moneta.core.budget

import app.moneta.core.model.budget.AllocationChange
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.common.DomainException
import app.moneta.core.model.common.TodaySource
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.Money
import app.moneta.core.model.rate.ExchangeRate
import app.moneta.core.model.recurring.RecurringPlanner
import app.moneta.core.model.repository.AccountRepository
import app.moneta.core.model.repository.BudgetRepository
import app.moneta.core.model.repository.CategoryRepository
import app.moneta.core.model.repository.ExchangeRateRepository
import app.moneta.core.model.repository.OperationRepository
import app.moneta.core.model.repository.SettingsRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth

/**
 * Assembles the budget snapshot for a month. Pure math lives in [BudgetCalculator]; this class
 * only gathers the inputs and hands them over.
 *
 * The snapshot re-computes whenever any of its inputs changes, including today's date from
 * [TodaySource]. The math runs on [computeDispatcher] via [kotlinx.coroutines.flow.flowOn].
 */
class BudgetService(
    private val settings: SettingsRepository,
    private val accounts: AccountRepository,
    private val categories: CategoryRepository,
    private val operations: OperationRepository,
    private val budget: BudgetRepository,
    private val rates: ExchangeRateRepository,
    private val expectedRecurring: ExpectedRecurringSource,
    private val recurringPlanner: RecurringPlanner,
    private val today: TodaySource,
    private val computeDispatcher: CoroutineDispatcher,
) {
    /**
     * transformLatest cancels the snapshot flow for the old settings when settings change.
     * distinctUntilChanged keeps identical settings from restarting it.
     */
    fun observeMonth(month: YearMonth): Flow<BudgetSnapshot> =
        settings.observeBudgetSettings().distinctUntilChanged().transformLatest { s ->
            val main = s?.mainCurrency
            val start = s?.startMonth
            if (main != null && start != null) {
                emitAll(observeConfigured(main, start, month))
            } else {
                // Each flag marks one missing setting, and both can be true at once.
                emit(BudgetSnapshot.NotConfigured(main == null, start == null))
            }
        }

    private fun observeConfigured(mainCurrency: CurrencyCode, startMonth: YearMonth, month: YearMonth): Flow<BudgetSnapshot> {
        // Used both to pick the rate currencies and as a calculator input.
        val accountsFlow = accounts.observeAccounts(true)
        // rates are needed for every account currency other than the main one
        val ratesFlow = accountsFlow
            .map { list -> list.map { it.currency }.filter { it != mainCurrency }.toSet() }
            .distinctUntilChanged()
            .transformLatest { foreign -> emitAll(observeRates(foreign, mainCurrency)) }
        // builds the calculator input for a given "today"
        val inputAt = combine(
            accountsFlow,
            categories.observeCategories(true),
            operations.observeOperations(),
            budget.observeAllocations(ALLOCATIONS_FROM, ALLOCATIONS_TO),
            ratesFlow,
        ) { a, c, o, al, r ->
            { asOf: LocalDate ->
                BudgetInput(mainCurrency, startMonth, a, c, o, al, RateTable(r, mainCurrency), asOf)
            }
        }
        // Recurring plans are looked at up to the last day of the month being observed.
        val plannedView = recurringPlanner.observe { month.lastDay }
        // Nothing is emitted until all four inputs have emitted once. After that, a new day alone
        // recomputes the snapshot with the same data.
        return combine(inputAt, today.observeToday(), expectedRecurring.observeExpected(month), plannedView) {
                inputAt,
                todayAt,
                expectedRecurring,
                recurring,
            ->
            val input = inputAt(todayAt)
            val ledger = BudgetCalculator.calculate(input, month)
            BudgetSnapshot.Ready(
                ledger.month(month, expectedRecurring),
                ExpectedIncomeCalculator.calculate(input, month, recurring.expected),
            )
        }.flowOn(computeDispatcher)
    }

    // rates between each foreign currency and the main one, in both directions
    private fun observeRates(foreign: Set<CurrencyCode>, mainCurrency: CurrencyCode): Flow<List<ExchangeRate>> {
        // The combine below would emit nothing for an empty list of flows, so without this early
        // return the snapshot would never emit for a budget whose accounts are all in the main
        // currency.
        if (foreign.isEmpty()) return flowOf(emptyList())
        // Two flows per foreign currency, so two foreign currencies give four rate flows.
        val flows = foreign.flatMap { currency ->
            listOf(
                rates.observeRates(currency, mainCurrency, RATES_FROM, RATES_TO),
                rates.observeRates(mainCurrency, currency, RATES_FROM, RATES_TO),
            )
        }
        // Waits for every rate flow to emit once, then merges all rates into one list for
        // RateTable.
        return combine(flows) { lists -> lists.flatMap { it } }
    }

    /** Sets the amount allocated to one envelope for a month. */
    suspend fun setAllocated(categoryId: CategoryId, month: YearMonth, amount: Money) {
        // The budget must be configured before the currency check, which needs the main currency.
        val configured = requireConfigured(month)
        requireMainCurrency(amount, configured)
        budget.setAllocations(listOf(AllocationChange(categoryId, month, amount)))
    }

    private suspend fun requireConfigured(month: YearMonth): Configured {
        val s = settings.observeBudgetSettings().first()
        val main = s?.mainCurrency
            ?: throw DomainException.InvalidInput("Main currency is not set")
        val start = s?.startMonth
            ?: throw DomainException.InvalidInput("Budget start month is not set")
        // The start month itself is accepted; only earlier months are rejected.
        if (month < start) throw DomainException.InvalidInput("Month $month is before the budget start $start")
        return Configured(main)
    }

    // Every envelope is in the main currency of the budget
    private fun requireMainCurrency(amount: Money, config: Configured) {
        if (amount.currency != config.mainCurrency) {
            throw DomainException.InvalidInput("Envelopes are in ${config.mainCurrency}, got ${amount.currency}")
        }
    }

    /**
     * Only the main currency is kept, because the start month is checked inside requireConfigured.
     */
    private class Configured(val mainCurrency: CurrencyCode)

    private companion object {
        // Rate lookup window, wide enough not to exclude any stored rate.
        val RATES_FROM = LocalDate(1900, 1, 1)
        val RATES_TO = LocalDate(2999, 12, 31)

        // Allocation lookup window, wide enough not to exclude any stored allocation.
        val ALLOCATIONS_FROM = YearMonth(1900, 1)
        val ALLOCATIONS_TO = YearMonth(2999, 12)
    }
}
