/*
 * Declares the Koin bindings for the budget feature. The expected-recurring source is injected
 * into BudgetService along with repositories, the recurring planner and the today source.
 * BudgetService then serves as the shared dependency of all three view models. The month and
 * category come in as creation parameters, and everything else is resolved from the container.
 */
package app.moneta.feature.budget.di

import app.moneta.core.budget.BudgetService
import app.moneta.core.budget.ExpectedRecurringSource
import app.moneta.core.budget.PlannerExpectedRecurring
import app.moneta.core.model.common.TodaySource
import app.moneta.core.model.recurring.RecurringPlanner
import app.moneta.core.model.repository.AccountRepository
import app.moneta.core.model.repository.BudgetRepository
import app.moneta.core.model.repository.CategoryRepository
import app.moneta.core.model.repository.ExchangeRateRepository
import app.moneta.core.model.repository.OperationRepository
import app.moneta.core.model.repository.PayeeRepository
import app.moneta.core.model.repository.RecurringOperationRepository
import app.moneta.core.model.repository.SettingsRepository
import app.moneta.core.model.category.CategoryId
import app.moneta.feature.budget.state.AllocateViewModel
import app.moneta.feature.budget.state.BudgetViewModel
import app.moneta.feature.budget.state.EnvelopeViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.datetime.YearMonth
import org.koin.core.module.Module
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

/**
 * Экран «Бюджет»:
 * - [ExpectedRecurringSource] на основе [PlannerExpectedRecurring] и [BudgetService] — синглтоны.
 * - [BudgetViewModel], [AllocateViewModel] и [EnvelopeViewModel] создаются на каждый запрос
 *   с параметрами месяца (и категории для конверта).
 */
public val budgetModule: Module =
    module {
        // Both arguments are resolved by type, so their bindings must be available in a loaded
        // module when this singleton is first requested.
        single<ExpectedRecurringSource> { PlannerExpectedRecurring(get(), get()) }
        // The compute dispatcher is fixed to Dispatchers.Default here rather than resolved from
        // the container, so it cannot be replaced through Koin bindings.
        single {
            BudgetService(
                settings = get(),
                accounts = get(),
                categories = get(),
                operations = get(),
                budget = get(),
                rates = get(),
                expectedRecurring = get(),
                recurringPlanner = get(),
                today = get(),
                computeDispatcher = Dispatchers.Default,
            )
        }
        // The month parameter becomes initialMonth here, while AllocateViewModel below receives it
        // as its month.
        viewModel { (month: YearMonth) ->
            BudgetViewModel(
                service = get(),
                categories = get(),
                accounts = get(),
                operations = get(),
                payees = get(),
                settings = get(),
                recurring = get(),
                initialMonth = month,
            )
        }
        // Besides the month, this view model depends only on the budget service and categories.
        viewModel { (month: YearMonth) ->
            AllocateViewModel(
                service = get(),
                categories = get(),
                month = month,
            )
        }
        // Parameters are destructured by position, so callers must pass the CategoryId first and
        // the YearMonth second.
        viewModel { (categoryId: CategoryId, month: YearMonth) ->
            EnvelopeViewModel(
                service = get(),
                categories = get(),
                accounts = get(),
                operations = get(),
                payees = get(),
                recurring = get(),
                categoryId = categoryId,
                month = month,
            )
        }
    }
