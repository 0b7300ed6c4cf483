package app.moneta.app.di

import app.moneta.feature.accounts.di.accountsModule
import app.moneta.feature.analytics.di.analyticsFeatureModule
import app.moneta.feature.backup.di.backupModule
import app.moneta.feature.budget.di.budgetModule
import app.moneta.feature.categories.di.categoriesModule
import app.moneta.feature.currency.di.currencyModule
import app.moneta.feature.debts.di.debtsModule
import app.moneta.feature.imports.di.importModule
import app.moneta.feature.operations.di.operationsModule
import app.moneta.feature.sync.di.syncFeatureModule
import app.moneta.feature.update.di.updateModule
import org.koin.core.module.Module
import org.koin.dsl.module

/** Application-level bindings; the platform ones come with the platform modules. */
val appModule: Module = module { }

/** Every feature's module, in the order of the tabs and sections. */
val featureModules: List<Module> = listOf(
    operationsModule,
    accountsModule,
    debtsModule,
    categoriesModule,
    budgetModule,
    analyticsFeatureModule,
    currencyModule,
    importModule,
    backupModule,
    syncFeatureModule,
    updateModule,
)
