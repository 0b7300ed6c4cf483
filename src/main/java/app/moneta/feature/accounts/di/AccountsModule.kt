/*
 * Registers the accounts feature's view models with Koin, which builds each one and resolves every
 * get() argument from the container by its parameter type.
 */
package app.moneta.feature.accounts.di

import app.moneta.core.model.account.AccountId
import app.moneta.feature.accounts.card.AccountCardViewModel
import app.moneta.feature.accounts.editor.AccountEditorViewModel
import app.moneta.feature.accounts.list.AccountsViewModel
import org.koin.core.module.Module
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

/** Koin wiring for the accounts feature. */
val accountsModule: Module = module {
    // Each get() fails when the view model is created, not at startup, if no definition for that
    // type is registered.
    viewModel {
        AccountsViewModel(
            accounts = get(),
            settings = get(),
            exchangeRates = get(),
            rateConverter = get(),
            today = get(),
            operations = get(),
            payees = get(),
        )
    }
    // The AccountId comes from parameters the caller passes when requesting this view model, so a
    // request without one cannot build it.
    viewModel { (id: AccountId) ->
        AccountCardViewModel(
            accountId = id,
            accounts = get(),
            operations = get(),
            categories = get(),
            settings = get(),
            exchangeRates = get(),
            rateConverter = get(),
            clock = get(),
            today = get(),
            planner = get(),
            recurring = get(),
            payees = get(),
        )
    }
    viewModel {
        AccountEditorViewModel(
            accounts = get(),
            settings = get(),
            clock = get(),
        )
    }
}
