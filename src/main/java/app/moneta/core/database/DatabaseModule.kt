package app.moneta.core.database

import app.cash.sqldelight.db.SqlDriver
import app.moneta.core.database.internal.LocalAuthorProvider
import app.moneta.core.database.internal.RandomIdGenerator
import app.moneta.core.database.internal.RecordWriter
import app.moneta.core.database.repository.SqlAccountRepository
import app.moneta.core.database.repository.SqlBankRateRepository
import app.moneta.core.database.repository.SqlBudgetRepository
import app.moneta.core.database.repository.SqlCategoryRepository
import app.moneta.core.database.repository.SqlExchangeRateRepository
import app.moneta.core.database.repository.SqlHiddenRecurringPatternRepository
import app.moneta.core.database.repository.SqlOperationRepository
import app.moneta.core.database.repository.SqlPayeeRepository
import app.moneta.core.database.repository.SqlRecurringOperationRepository
import app.moneta.core.database.repository.SqlSettingsRepository
import app.moneta.core.database.repository.SqlTagRepository
import app.moneta.core.model.common.AppCalendar
import app.moneta.core.model.common.AuthorProvider
import app.moneta.core.model.common.ClockTodaySource
import app.moneta.core.model.common.IdGenerator
import app.moneta.core.model.common.TodaySource
import app.moneta.core.model.recurring.RecurringPlanner
import app.moneta.core.model.repository.AccountRepository
import app.moneta.core.model.repository.BankRateRepository
import app.moneta.core.model.repository.BudgetRepository
import app.moneta.core.model.repository.CategoryRepository
import app.moneta.core.model.repository.ExchangeRateRepository
import app.moneta.core.model.repository.HiddenRecurringPatternRepository
import app.moneta.core.model.repository.OperationRepository
import app.moneta.core.model.repository.PayeeRepository
import app.moneta.core.model.repository.RecurringOperationRepository
import app.moneta.core.model.repository.SettingsRepository
import app.moneta.core.model.repository.TagRepository
import kotlin.time.Clock
import org.koin.core.module.Module
import org.koin.dsl.module
import org.koin.dsl.onClose

/**
 * Koin module wiring the SQLDelight data layer as singletons. The caller chooses the
 * [DatabasePlatform], which supplies the driver and the dispatcher; the driver is closed
 * when the module is unloaded.
 */
fun databaseModule(platform: DatabasePlatform): Module = module {
    // Registering the platform lets other definitions resolve it by type, while the lambdas below
    // also use the captured platform directly for its dispatcher.
    single<DatabasePlatform> { platform }
    // Koin singletons are created lazily, so the driver is opened on first resolution; the close
    // callback gets a nullable instance, and the safe call skips closing when no driver was ever
    // created.
    single<SqlDriver> { platform.createDriver() }.onClose { it?.close() }
    // The database wraps the single driver, so every repository and writer below shares one
    // connection.
    single { MonetaDatabase(get()) }

    // Binding the clock here means every time-dependent component reads the same source, so
    // replacing this one definition changes time for all of them.
    single<Clock> { Clock.System }
    // Today's date is derived from the injected clock in the fixed AppCalendar zone, not the
    // device zone.
    single<TodaySource> { ClockTodaySource(get(), AppCalendar.timeZone) }
    single<IdGenerator> { RandomIdGenerator }
    single<AuthorProvider> { LocalAuthorProvider(get(), get()) }
    // Each get() is resolved by the constructor parameter's type, so argument order follows the
    // constructor; the dispatcher is passed directly from the captured platform rather than looked
    // up.
    single { RecordWriter(get(), get(), get(), platform.dispatcher) }

    // The planner is a singleton, so all consumers share one instance built from two dependencies
    // resolved by type.
    single { RecurringPlanner(get(), get()) }

    // Every repository runs its database work on the same platform dispatcher that the record
    // writer uses.
    single<AccountRepository> { SqlAccountRepository(get(), get(), get(), platform.dispatcher) }
    single<CategoryRepository> { SqlCategoryRepository(get(), get(), get(), platform.dispatcher) }
    single<PayeeRepository> { SqlPayeeRepository(get(), get(), get(), platform.dispatcher) }
    single<TagRepository> { SqlTagRepository(get(), get(), get(), platform.dispatcher) }
    single<OperationRepository> { SqlOperationRepository(get(), get(), get(), platform.dispatcher) }
    single<RecurringOperationRepository> { SqlRecurringOperationRepository(get(), get(), get(), platform.dispatcher) }
    single<BudgetRepository> { SqlBudgetRepository(get(), get(), get(), platform.dispatcher) }
    single<ExchangeRateRepository> { SqlExchangeRateRepository(get(), get(), get(), platform.dispatcher) }
    // Unlike the repositories above, bank rates take only one resolved dependency besides the
    // dispatcher.
    single<BankRateRepository> { SqlBankRateRepository(get(), platform.dispatcher) }
    // These last two repositories take two resolved dependencies before the dispatcher.
    single<HiddenRecurringPatternRepository> { SqlHiddenRecurringPatternRepository(get(), get(), platform.dispatcher) }
    single<SettingsRepository> { SqlSettingsRepository(get(), get(), platform.dispatcher) }
}
