/*
 * Registers one Koin singleton that builds the Zenmoney importer from the mapper, eight
 * repositories, the historical rates loader and a clock. None of these is declared here, so each
 * must come from another loaded module; the aggregate module supplies the mapper and the rates
 * loader.
 */
package app.moneta.imports.zenmoney.di

import app.moneta.core.model.repository.AccountRepository
import app.moneta.core.model.repository.BudgetRepository
import app.moneta.core.model.repository.CategoryRepository
import app.moneta.core.model.repository.OperationRepository
import app.moneta.core.model.repository.PayeeRepository
import app.moneta.core.model.repository.RecurringOperationRepository
import app.moneta.core.model.repository.SettingsRepository
import app.moneta.core.model.repository.TagRepository
import app.moneta.imports.zenmoney.ZenmoneyImporter
import app.moneta.imports.zenmoney.ZenmoneyMapper
import app.moneta.imports.zenmoney.importer.DefaultZenmoneyImporter
import app.moneta.imports.zenmoney.rates.HistoricalRatesLoader
import kotlin.time.Clock
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Provides the [ZenmoneyImporter] implementation. Depends on [ZenmoneyMapper]
 * and the relevant repositories.
 */
val zenmoneyImporterModule: Module = module {
    // The importer is bound only under the interface type, so resolving DefaultZenmoneyImporter
    // directly fails; it is built lazily on the first request.
    single<ZenmoneyImporter> {
        // Each get is resolved when this factory runs, so a missing binding surfaces at first use,
        // not when the module loads.
        DefaultZenmoneyImporter(
            mapper = get<ZenmoneyMapper>(),
            accounts = get<AccountRepository>(),
            categories = get<CategoryRepository>(),
            tags = get<TagRepository>(),
            payees = get<PayeeRepository>(),
            recurring = get<RecurringOperationRepository>(),
            operations = get<OperationRepository>(),
            budget = get<BudgetRepository>(),
            settings = get<SettingsRepository>(),
            ratesLoader = get<HistoricalRatesLoader>(),
            clock = get<Clock>(),
        )
    }
}
