/*
 * Registers the Koin view models for the debts feature: the summary list and the per-person card.
 * Each get() is resolved from the Koin graph, so every dependency must be declared in a loaded
 * module, or creation fails at runtime.
 */
package app.moneta.feature.debts.di

import app.moneta.core.model.payee.PayeeId
import app.moneta.feature.debts.list.DebtsViewModel
import app.moneta.feature.debts.person.DebtPersonViewModel
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

/** Долги — экран сводки и карточка человека. */
val debtsModule =
    module {
        // The summary view model needs no parameters, and only it receives settings and the rate
        // converter.
        viewModel {
            DebtsViewModel(
                operations = get(),
                payees = get(),
                accounts = get(),
                settings = get(),
                today = get(),
                rateConverter = get(),
            )
        }

        // Карточка человека (payeeId в параметрах).
        viewModel { (payeeId: PayeeId) ->
            DebtPersonViewModel(
                payeeId = payeeId,
                operations = get(),
                payees = get(),
                accounts = get(),
                today = get(),
            )
        }
    }
