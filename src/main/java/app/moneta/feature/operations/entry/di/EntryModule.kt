package app.moneta.feature.operations.entry.di

import app.moneta.core.model.common.AuthorDirectory
import app.moneta.feature.operations.entry.EntryTarget
import app.moneta.feature.operations.entry.EntryViewModel
import app.moneta.feature.operations.entry.debt.DebtEntryTarget
import app.moneta.feature.operations.entry.debt.DebtEntryViewModel
import org.koin.core.module.Module
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

/**
 * Koin module for the entry screens. Each view-model must be requested with its target
 * (EntryTarget or DebtEntryTarget) as the first definition parameter, or resolution fails. Every
 * other dependency except AuthorDirectory must be registered in some module, since get() throws
 * otherwise.
 */
val entryModule: Module = module {
    // Parameterized: the target is passed as the first definition parameter.
    viewModel { (target: EntryTarget) ->
        EntryViewModel(
            target = target,
            operations = get(),
            recurring = get(),
            accounts = get(),
            categories = get(),
            payees = get(),
            tags = get(),
            rateConverter = get(),
            clock = get(),
            deletion = get(),
            amountPrefill = get(),
            bankRatesRefresher = get(),
            // optional directory; without a registered implementation falls back to None
            authors = getOrNull<AuthorDirectory>() ?: AuthorDirectory.None,
        )
    }

    // Debt operations get their own view-model, parameterized by the debt target.
    viewModel { (target: DebtEntryTarget) ->
        DebtEntryViewModel(
            target = target,
            operations = get(),
            recurring = get(),
            accounts = get(),
            categories = get(),
            payees = get(),
            todaySource = get(),
            deletion = get(),
        )
    }
}
