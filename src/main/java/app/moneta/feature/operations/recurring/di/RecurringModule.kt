/*
 * Registers the recurring list and form view models with Koin, built lazily on first request, with
 * every other constructor argument resolved from the container by type.
 */
package app.moneta.feature.operations.recurring.di

import app.moneta.core.navigation.RecurringFormRoute
import app.moneta.feature.operations.recurring.RecurringFormViewModel
import app.moneta.feature.operations.recurring.RecurringListViewModel
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

val recurringModule = module(createdAtStart = false) {
    viewModel { RecurringListViewModel(get(), get(), get(), get(), get()) }
    // The route comes from the caller as a Koin parameter, so requesting this view model without
    // one fails.
    viewModel { (route: RecurringFormRoute) ->
        RecurringFormViewModel(
            route = route,
            recurring = get(),
            accounts = get(),
            categories = get(),
            payees = get(),
            operations = get(),
            todaySource = get(),
        )
    }
}
