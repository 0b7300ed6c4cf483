/*
 * Wires the analytics service into Koin dependency injection: it pulls the repositories and the
 * today source from other definitions by type, and gives the service Dispatchers.Default for its
 * computation work.
 */
package app.moneta.core.analytics.di

import app.moneta.core.analytics.AnalyticsService
import app.moneta.core.model.common.TodaySource
import app.moneta.core.model.repository.AccountRepository
import app.moneta.core.model.repository.BudgetRepository
import app.moneta.core.model.repository.CategoryRepository
import app.moneta.core.model.repository.ExchangeRateRepository
import app.moneta.core.model.repository.HiddenRecurringPatternRepository
import app.moneta.core.model.repository.OperationRepository
import app.moneta.core.model.repository.RecurringOperationRepository
import app.moneta.core.model.repository.SettingsRepository

import kotlinx.coroutines.Dispatchers

import org.koin.dsl.module

val analyticsModule = module {
    // Because this is a single definition, Koin builds one shared instance on first request and
    // reuses it for every later lookup.
    single<AnalyticsService> {
        // Each get call resolves its dependency at construction time, so creating the service
        // fails if any of these types has no definition.
        AnalyticsService(
            settings = get<SettingsRepository>(),
            accounts = get<AccountRepository>(),
            categories = get<CategoryRepository>(),
            operations = get<OperationRepository>(),
            budget = get<BudgetRepository>(),
            recurring = get<RecurringOperationRepository>(),
            hidden = get<HiddenRecurringPatternRepository>(),
            rates = get<ExchangeRateRepository>(),
            today = get<TodaySource>(),
            computeDispatcher = Dispatchers.Default,
        )
    }
}
