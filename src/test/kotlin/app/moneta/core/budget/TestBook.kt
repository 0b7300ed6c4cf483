/*
 * Starts a global Koin container with the app's database and rates modules on Robolectric's
 * SQLite, plus a clock that always reports noon of today, and gives tests suspend writers for
 * settings, rates, accounts, categories and operations. Each writer looks up its repository in
 * koin on every call and passes fixed defaults for the fields a test leaves out. Since startKoin
 * fills the global context, a second TestBook started before stopKoin fails with Koin's
 * already-started error.
 */
package app.moneta.core.budget

import app.moneta.core.database.AndroidDatabasePlatform
import app.moneta.core.database.databaseModule
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.account.AccountInput
import app.moneta.core.model.account.AccountType
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.category.CategoryInput
import app.moneta.core.model.category.CategoryKind
import app.moneta.core.model.common.AppCalendar
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.FixedDecimal
import app.moneta.core.model.operation.OperationDetails
import app.moneta.core.model.operation.OperationInput
import app.moneta.core.model.rate.ExchangeRateInput
import app.moneta.core.model.rate.RateSource
import app.moneta.core.model.repository.AccountRepository
import app.moneta.core.model.repository.CategoryRepository
import app.moneta.core.model.repository.ExchangeRateRepository
import app.moneta.core.model.repository.OperationRepository
import app.moneta.core.model.repository.SettingsRepository
import app.moneta.core.rates.di.ratesModule
import kotlin.time.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import org.koin.dsl.module
import org.robolectric.RuntimeEnvironment

/**
 * The app's database and rates modules (plus [more]) on Robolectric's SQLite, with the clock
 * fixed at noon of [today] in the app's zone, and writers for the data a test makes.
 * Stop it with `stopKoin()`.
 */
internal class TestBook(val today: LocalDate, vararg more: Module) {
    /**
     * Every call gives the same instant: today at 12:00 in AppCalendar.timeZone, so code that
     * reads the clock always sees today.
     */
    private val clock = object : Clock {
        override fun now() = today.atTime(12, 0).toInstant(AppCalendar.timeZone)
    }
    /**
     * The fixed clock is bound as a single in its own module, listed after the app modules and any
     * extra ones.
     */
    val koin: Koin = startKoin {
        modules(
            databaseModule(AndroidDatabasePlatform(RuntimeEnvironment.getApplication())),
            ratesModule,
            *more,
            module { single<Clock> { clock } },
        )
    }.koin

    /**
     * Two separate repository calls: the main currency is stored first, then the month the budget
     * starts from.
     */
    suspend fun settings(main: String, start: YearMonth) {
        koin.get<SettingsRepository>().setMainCurrency(main)
        koin.get<SettingsRepository>().setBudgetStartMonth(start)
    }

    /**
     * AMD is always the quote currency and the source is MANUAL; the rate text goes through
     * FixedDecimal.parse, so "390.5" is stored exactly.
     */
    suspend fun rate(date: LocalDate, currency: String, amd: String) {
        koin.get<ExchangeRateRepository>().upsert(
            ExchangeRateInput(date, CurrencyCode(currency), CurrencyCode("AMD"), FixedDecimal.parse(amd), RateSource.MANUAL),
        )
    }

    /**
     * Makes an unarchived CARD account with no loan terms; start is the start balance in minor
     * units, and the call returns the new account's id.
     */
    suspend fun account(name: String, currency: String, inBudget: Boolean, start: Long, from: LocalDate) =
        koin.get<AccountRepository>().create(
            AccountInput(name, AccountType.CARD, CurrencyCode(currency), inBudget, false, start, from, null),
        )

    /**
     * Top-level, unarchived expense category with no colour or icon unless kind or parent are
     * given.
     */
    suspend fun category(name: String, kind: CategoryKind = CategoryKind.EXPENSE, parent: CategoryId? = null) =
        koin.get<CategoryRepository>().create(CategoryInput(parent, name, kind, false, null, null))

    /**
     * The payee is always null.
     */
    suspend fun expense(date: LocalDate, account: AccountId, amount: Long, category: CategoryId?, comment: String? = null) =
        operation(date, OperationDetails.Expense(account, amount, category, null), comment)

    /**
     * No payee and no comment.
     */
    suspend fun income(date: LocalDate, account: AccountId, amount: Long, category: CategoryId?) =
        operation(date, OperationDetails.Income(account, amount, category, null))

    /**
     * Shared by expense and income; every operation is made with an empty tag set.
     */
    private suspend fun operation(date: LocalDate, details: OperationDetails, comment: String? = null) =
        koin.get<OperationRepository>().create(OperationInput(date, details, comment, emptySet()))
}
