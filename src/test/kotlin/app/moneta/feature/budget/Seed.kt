/*
 * Shared fixture for the budget tests. Each helper blocks with runBlocking and resolves its
 * repository from the global Koin context on every call, so it works only after the app has
 * started Koin, inside the activity rule. Amounts are Long minor units in RUB.
 */
package app.moneta.feature.budget

import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.formatAmount
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.account.AccountInput
import app.moneta.core.model.account.AccountType
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.category.CategoryInput
import app.moneta.core.model.category.CategoryKind
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.OperationDetails
import app.moneta.core.model.operation.OperationInput
import app.moneta.core.model.repository.AccountRepository
import app.moneta.core.model.repository.CategoryRepository
import app.moneta.core.model.repository.OperationRepository
import app.moneta.core.model.repository.SettingsRepository
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import org.koin.core.context.GlobalContext
import kotlin.time.Clock

/** Data for the budget and analytics tests, written through the app's own repositories. */
object Seed {
    val RUB = CurrencyCode("RUB")
    /**
     * A getter, so each read asks the clock again. Two reads across midnight can give different
     * days.
     */
    val today: LocalDate get() = Clock.System.todayIn(TimeZone.currentSystemDefault())

    /**
     * Reified, so callers name only the type. It needs the global Koin context to be started
     * already.
     */
    inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    fun rub(minor: Long) = Money(minor, RUB)

    /** The amount as the screens print it. */
    fun shown(minor: Long, whole: Boolean = false) = formatAmount(rub(minor), AmountSign.Auto, whole)

    /** Main currency RUB and a budget card holding [balance] since the start of last year. */
    fun card(balance: Long): AccountId = runBlocking {
        // Sets RUB as the main currency on every call, before the account is created.
        koin<SettingsRepository>().setMainCurrency("RUB")
        // The account opens on January 1 of last year, so expenses seeded in last month or this
        // month fall after its start.
        koin<AccountRepository>().create(
            AccountInput("Карта", AccountType.CARD, RUB, true, false, balance, LocalDate(today.year - 1, 1, 1), null),
        )
    }

    /**
     * Creates a top-level expense category and returns its id.
     */
    fun category(name: String): CategoryId = runBlocking {
        koin<CategoryRepository>().create(CategoryInput(null, name, CategoryKind.EXPENSE, false, null, null))
    }

    fun expense(account: AccountId, category: CategoryId, minor: Long, date: LocalDate, comment: String? = null) =
        runBlocking {
            // Returns what create returns, which is the new operation.
            koin<OperationRepository>().create(
                OperationInput(date, OperationDetails.Expense(account, minor, category, null), comment, emptySet()),
            )
        }
}
