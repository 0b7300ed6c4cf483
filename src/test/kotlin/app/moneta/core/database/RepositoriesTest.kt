/*
 * Checks the repositories against a real SQLite database built by databaseModule on Robolectric,
 * as the app builds it. Each test gets its own local Koin application, pulls the repositories from
 * it, writes through them, then reads back stored rows, balances and the change log. The refused
 * helper turns a suspend call into an assertion that it throws a given DomainException. Many
 * checks compare log() before and after, so a refused write must leave no log entry behind.
 */
package app.moneta.core.database

import app.moneta.core.model.account.AccountId
import app.moneta.core.model.account.AccountInput
import app.moneta.core.model.account.AccountType
import app.moneta.core.model.budget.AllocationChange
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.category.CategoryInput
import app.moneta.core.model.category.CategoryKind
import app.moneta.core.model.common.DomainException
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.FixedDecimal
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.ConversionSource
import app.moneta.core.model.operation.DebtDirection
import app.moneta.core.model.operation.OperationDetails
import app.moneta.core.model.operation.OperationFilter
import app.moneta.core.model.operation.OperationInput
import app.moneta.core.model.payee.PayeeId
import app.moneta.core.model.rate.ExchangeRateInput
import app.moneta.core.model.rate.RateSource
import app.moneta.core.model.repository.AccountRepository
import app.moneta.core.model.repository.BudgetRepository
import app.moneta.core.model.repository.CategoryRepository
import app.moneta.core.model.repository.ExchangeRateRepository
import app.moneta.core.model.repository.OperationRepository
import app.moneta.core.model.repository.PayeeRepository
import app.moneta.core.model.repository.TagRepository
import app.moneta.core.model.tag.TagId
import app.moneta.core.model.tag.TagInput
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.dsl.koinApplication
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The repositories' rules on a real SQLite database, wired by [databaseModule] as the app wires it. */
@RunWith(RobolectricTestRunner::class)
class RepositoriesTest {
    /**
     * koinApplication, unlike startKoin, does not touch the global context, so tests don't need
     * stopKoin and can't clash with each other.
     */
    private val koin = koinApplication {
        modules(databaseModule(AndroidDatabasePlatform(RuntimeEnvironment.getApplication())))
    }.koin
    /**
     * Properties initialise top to bottom, so koin must stay above every koin.get() below it.
     */
    private val db: MonetaDatabase = koin.get()
    private val accounts: AccountRepository = koin.get()
    private val categories: CategoryRepository = koin.get()
    private val payees: PayeeRepository = koin.get()
    private val tags: TagRepository = koin.get()
    private val operations: OperationRepository = koin.get()

    /**
     * JUnit makes a new instance for each test, so each test opens a fresh container and this
     * closes it afterwards.
     */
    @After fun close() = koin.close()

    private val amd = CurrencyCode("AMD")
    private val day = LocalDate(2025, 4, 14)

    /**
     * Defaults to an AMD card in the budget, starting at 100_000 minor units on day; the balance
     * arithmetic below starts from this figure.
     */
    private fun account(name: String = "Карта", currency: CurrencyCode = amd) =
        AccountInput(name, AccountType.CARD, currency, inBudget = true, archived = false, startBalanceMinor = 100_000, startDate = day, loanTerms = null)

    private fun category(name: String, parent: CategoryId? = null) =
        CategoryInput(parent, name, CategoryKind.EXPENSE, archived = false, color = null, icon = null)

    private fun expense(account: AccountId, amount: Long, category: CategoryId? = null, payee: PayeeId? = null) =
        OperationDetails.Expense(account, amount, category, payee)

    /** The change log as "TYPE CHANGE id" lines, oldest first. */
    private fun log() = db.changeLogQueries.selectAll().executeAsList().map { "${it.entity_type} ${it.change_type} ${it.entity_id}" }

    /**
     * reified lets T::class.java name the expected type; runBlocking runs the suspend block inside
     * assertThrows, which also passes on a subclass of T.
     */
    private inline fun <reified T : Throwable> refused(crossinline block: suspend () -> Unit) {
        assertThrows(T::class.java) { runBlocking { block() } }
    }

    /**
     * Follows one expense through create, update, delete and restore, checking tags, stored
     * columns, the account balance and the change log at each step.
     */
    @Test fun operationLifecycleWithTagsBalancesAndLog() = runBlocking {
        val card = accounts.create(account())
        val food = categories.create(category("Еда"))
        val shop = payees.create("Магазин")
        val t1 = tags.create(TagInput("отпуск", archived = false))
        val t2 = tags.create(TagInput("семья", archived = false))

        // Balance after this: 100_000 − 25_000 = 75_000, as checked below.
        val id = operations.create(OperationInput(day, expense(card, 25_000, food, shop), "хлеб", setOf(t1)))
        val created = operations.observeOperation(id).first()!!
        assertEquals(setOf(t1), created.tagIds)
        assertEquals(expense(card, 25_000, food, shop), created.details)
        // Ids and the author are stored as plain UUID strings, not as "AccountId(value=…)".
        val row = db.operationQueries.selectById(id.value.toString()).executeAsOne()
        // The account column holds the bare UUID text of the AccountId.
        assertEquals(card.value.toString(), row.outcome_account_id)
        // Uuid.parse throws on text that isn't a UUID, so this call alone is the check on
        // author_id.
        Uuid.parse(row.author_id)
        // With a null date the expense of day is counted, giving the single card 75_000.
        assertEquals(75_000L, accounts.observeBalances(null).first().single().balance.amountMinor)

        // Tags are replaced as a whole on update.
        operations.update(id, OperationInput(day, expense(card, 30_000, food), null, setOf(t2)))
        // After the update only t2 is linked, so a t2 filter finds the operation and a t1 filter
        // finds nothing.
        val updated = operations.observeOperation(id).first()!!
        assertEquals(setOf(t2), updated.tagIds)
        assertEquals(listOf(id), operations.observeOperations(OperationFilter(tagId = t2)).first().map { it.id })
        assertEquals(emptyList<Any>(), operations.observeOperations(OperationFilter(tagId = t1)).first())
        // 100_000 − 30_000 = 70_000.
        assertEquals(70_000L, accounts.observeBalances(null).first().single().balance.amountMinor)

        // Once deleted the operation vanishes from reads, its amount leaves the balance, and
        // updating it is NotFound.
        operations.delete(id)
        assertNull(operations.observeOperation(id).first())
        assertEquals(emptyList<Any>(), operations.observeOperations().first())
        assertEquals(100_000L, accounts.observeBalances(null).first().single().balance.amountMinor)
        refused<DomainException.NotFound> { operations.update(id, OperationInput(day, expense(card, 1), null, emptySet())) }

        // Restore brings back the last updated state, tags included; only meta may differ.
        operations.restore(id)
        val restored = operations.observeOperation(id).first()!!
        assertEquals(updated.copy(meta = restored.meta), restored)
        assertEquals(listOf(id), operations.observeOperations().first().map { it.id })

        // Restore is logged as an UPDATE, not a CREATE.
        val s = id.value.toString()
        assertEquals(
            listOf("OPERATION CREATE $s", "OPERATION UPDATE $s", "OPERATION DELETE $s", "OPERATION UPDATE $s"),
            log().filter { it.startsWith("OPERATION") },
        )
        // 5 CREATE entries for the card, category, payee and two tags, plus the 4 OPERATION
        // entries.
        assertEquals(5 + 4, log().size)
    }

    /**
     * Each refused create is checked before anything is written, which the log count proves; then
     * each kind of details is read back unchanged.
     */
    @Test fun operationRulesCheckedBeforeWriting() = runBlocking {
        val amdCard = accounts.create(account())
        val usdCard = accounts.create(account("Доллары", CurrencyCode("USD")))
        val cash = accounts.create(account("Наличные"))
        val before = log()
        // A same-currency transfer needs equal amounts; other currencies may differ.
        refused<DomainException.InvalidInput> {
            operations.create(OperationInput(day, OperationDetails.Transfer(amdCard, 1000, cash, 900, null), null, emptySet()))
        }
        operations.create(OperationInput(day, OperationDetails.Transfer(amdCard, 40_000, usdCard, 10_000, null), null, emptySet()))
        // The system category "Uncategorized" can't be used, and an unknown tag is not found.
        val system = CategoryId(Uuid.parse("00000000-0000-0000-0000-000000000001"))
        // The system category id is refused as an expense's category.
        refused<DomainException.InvalidInput> { operations.create(OperationInput(day, expense(cash, 5, system), null, emptySet())) }
        refused<DomainException.NotFound> {
            operations.create(OperationInput(day, expense(cash, 5), null, setOf(TagId(Uuid.random()))))
        }
        // An original amount must be in another currency than the account's.
        refused<DomainException.InvalidInput> {
            // The original amount is in AMD, the same currency as the cash account, so it is
            // refused.
            operations.create(OperationInput(day, OperationDetails.Income(cash, 5, null, null, Money(5, amd), ConversionSource.MANUAL), null, emptySet()))
        }
        // Only the one allowed transfer reached the log.
        assertEquals(1, log().size - before.size)

        // Each kind comes back from its columns as it was written.
        val friend = payees.create("Друг")
        val kinds = listOf(
            OperationDetails.Income(cash, 39_000, null, friend, Money(10_000, CurrencyCode("USD")), ConversionSource.CBA),
            OperationDetails.Debt(cash, 7_000, DebtDirection.GIVEN, friend, categories.create(category("Долги"))),
            OperationDetails.Debt(amdCard, 3_000, DebtDirection.RECEIVED, friend),
        )
        // Each kind is created and read back with equals, so every field must survive its columns.
        for (details in kinds) {
            val id = operations.create(OperationInput(day, details, null, emptySet()))
            assertEquals(details, operations.observeOperation(id).first()!!.details)
        }
        // amdCard: 100_000 − 40_000 + 3_000 received = 63_000; usdCard: 100_000 + 10_000 =
        // 110_000; cash: 100_000 + 39_000 − 7_000 given = 132_000.
        val balances = accounts.observeBalances(null).first().associate { it.accountId to it.balance }
        assertEquals(Money(63_000, amd), balances[amdCard])
        assertEquals(Money(110_000, CurrencyCode("USD")), balances[usdCard])
        assertEquals(Money(132_000, amd), balances[cash])
        // A balance as of an earlier day leaves later operations out.
        assertEquals(Money(100_000, amd), accounts.observeBalances(LocalDate(2025, 4, 13)).first().first { it.accountId == cash }.balance)
    }

    /**
     * Updates of an account, a category, a payee and a tag are stored field by field and each logs
     * one UPDATE.
     */
    @Test fun editsAreStoredAndLogged() = runBlocking {
        val card = accounts.create(account())
        // Every editable field changes at once: name, inBudget, archived, start balance and start
        // date.
        accounts.update(card, account("Зарплатная").copy(inBudget = false, archived = true, startBalanceMinor = 5_000, startDate = LocalDate(2025, 1, 2)))
        val edited = accounts.observeAccount(card).first()!!
        assertEquals(listOf("Зарплатная", false, true, Money(5_000, amd), LocalDate(2025, 1, 2)), with(edited) { listOf(name, inBudget, archived, startBalance, startDate) })
        // The only account is now archived, so the list without archived accounts is empty.
        assertEquals(emptyList<Any>(), accounts.observeAccounts(includeArchived = false).first())

        val home = categories.create(category("Дом"))
        val food = categories.create(category("Еда"))
        val rent = categories.create(category("Аренда"))
        // rent moves under home and gains colour 3 and icon "key".
        categories.update(rent, category("Квартира", parent = home).copy(color = 3, icon = "key"))
        assertEquals(listOf(home, "Квартира", 3, "key"), with(categories.observeCategory(rent).first()!!) { listOf(parentId, name, color, icon) })
        // A category can't be its own parent.
        refused<DomainException.InvalidInput> { categories.update(food, category("Еда", parent = food)) }
        refused<DomainException.Conflict> { categories.update(home, category("Дом", parent = food)) } // home has a child

        val shop = payees.create("Магазин")
        payees.rename(shop, "Супермаркет")
        // The lookup ignores surrounding spaces and letter case: " супермаркет " finds the payee
        // renamed "Супермаркет".
        assertEquals(shop, payees.findByName(" супермаркет "))
        val tag = tags.create(TagInput("отпуск", archived = false))
        tags.update(tag, TagInput("отпуск 2025", archived = true))
        assertEquals(listOf("отпуск 2025"), tags.observeTags().first().map { it.name })
        assertEquals(emptyList<Any>(), tags.observeTags(includeArchived = false).first())

        // One UPDATE per entity, in the order the edits were made.
        assertEquals(listOf("ACCOUNT", "CATEGORY", "PAYEE", "TAG"), log().filter { " UPDATE " in it }.map { it.substringBefore(' ') })
    }

    /**
     * Every entity used by a live operation, or a category with a live child, refuses to be
     * deleted; after the operation goes, they can all be deleted in order.
     */
    @Test fun deletesRefusedWhileUsed() = runBlocking {
        val card = accounts.create(account())
        val home = categories.create(category("Дом"))
        val rent = categories.create(category("Аренда", parent = home))
        val landlord = payees.create("Хозяин")
        val tag = tags.create(TagInput("квартира", archived = false))
        // Categories have two levels only.
        refused<DomainException.InvalidInput> { categories.create(category("Третий", parent = rent)) }
        // The operation ties up card, rent, landlord and tag at once.
        val op = operations.create(OperationInput(day, expense(card, 50_000, rent, landlord), null, setOf(tag)))

        refused<DomainException.Conflict> { categories.delete(home) } // has a live subcategory
        refused<DomainException.Conflict> { categories.delete(rent) }
        refused<DomainException.Conflict> { payees.delete(landlord) }
        refused<DomainException.Conflict> { tags.delete(tag) }
        refused<DomainException.Conflict> { accounts.delete(card) }
        // Changing the currency of an account that has an operation is refused.
        refused<DomainException.Conflict> { accounts.update(card, account().copy(currency = CurrencyCode("USD"))) }
        // Later log entries are compared from this point on.
        val logged = log().size

        // The order matters: the operation first so the others are free, and rent before home,
        // which refuses while it has a live child.
        operations.delete(op)
        categories.delete(rent)
        categories.delete(home)
        payees.delete(landlord)
        tags.delete(tag)
        accounts.delete(card)
        // Each delete logs one DELETE; substringBeforeLast drops the id.
        assertEquals(
            listOf("OPERATION", "CATEGORY", "CATEGORY", "PAYEE", "TAG", "ACCOUNT").map { "$it DELETE" },
            log().drop(logged).map { it.substringBeforeLast(' ') },
        )
        // Only the system category is left; the rest is gone from every list.
        assertEquals(listOf(true), categories.observeCategories().first().map { it.isSystem })
        // Accounts, payees and tags are joined into one list, so one leftover anywhere fails the
        // check.
        assertEquals(emptyList<Any>(), accounts.observeAccounts().first() + payees.observePayees().first() + tags.observeTags().first())
        // Restoring an operation whose account is gone is refused.
        refused<DomainException.NotFound> { operations.restore(op) }
    }

    /**
     * A second setAllocations for the same category and month changes the stored row instead of
     * adding one; an unknown category is NotFound.
     */
    @Test fun budgetAllocationsUpsertPerCategoryAndMonth() = runBlocking {
        val budget: BudgetRepository = koin.get()
        val food = categories.create(category("Еда"))
        val april = YearMonth(2025, 4)
        // April's allocation is 50_000, then 60_000 in the same call that adds May at 1.
        budget.setAllocations(listOf(AllocationChange(food, april, Money(50_000, amd))))
        budget.setAllocations(listOf(AllocationChange(food, april, Money(60_000, amd)), AllocationChange(food, YearMonth(2025, 5), Money(1, amd))))
        // The category id is random, so it can't exist.
        refused<DomainException.NotFound> { budget.setAllocations(listOf(AllocationChange(CategoryId(Uuid.random()), april, Money(1, amd)))) }

        // Both month bounds are included: April to April returns one row, April to May returns
        // two.
        val stored = budget.observeAllocations(april, april).first().single()
        assertEquals(Money(60_000, amd), stored.amount)
        assertEquals(food, stored.categoryId)
        assertEquals(2, budget.observeAllocations(april, YearMonth(2025, 5)).first().size)
        val s = stored.id.value.toString()
        // CREATE then UPDATE under the same id shows the upsert kept April's row.
        assertEquals(listOf("CREATE $s", "UPDATE $s"), log().filter { it.startsWith("BUDGET_ALLOCATION") && it.endsWith(s) }.map { it.substringAfter(' ') })
    }

    /**
     * A rate upsert is keyed by date and currency pair: a second write for the same key updates
     * the same row, and a deleted rate frees its key.
     */
    @Test fun exchangeRatesUpsertByDateAndPair() = runBlocking {
        val rates: ExchangeRateRepository = koin.get()
        val usd = CurrencyCode("USD")
        fun rate(date: LocalDate, value: String) = ExchangeRateInput(date, usd, amd, FixedDecimal.parse(value), RateSource.CBA)
        // Writing 391 for the same day and pair returns the first id.
        val first = rates.upsert(rate(day, "390.5"))
        assertEquals(first, rates.upsert(rate(day, "391")))
        // Two more dates, 10 and 20 April, fill in around day.
        rates.upsertAll(listOf(rate(LocalDate(2025, 4, 10), "385"), rate(LocalDate(2025, 4, 20), "400")))

        // The latest rate on or before a date wins.
        assertEquals(FixedDecimal.parse("391"), rates.observeRateOnOrBefore(usd, amd, LocalDate(2025, 4, 19)).first()!!.rate)
        // The reversed pair AMD to USD has no row, so the result is null; no inverse is worked
        // out.
        assertNull(rates.observeRateOnOrBefore(amd, usd, day).first())
        // Rates come back sorted by date, and the 14th shows the updated 391.
        assertEquals(listOf("385", "391", "400"), rates.observeRates(usd, amd, LocalDate(2025, 4, 1), LocalDate(2025, 4, 30)).first().map { it.rate.toPlainString() })

        // With day's rate gone, the lookup for day falls back to the April 10 rate 385.
        rates.delete(first)
        assertEquals(FixedDecimal.parse("385"), rates.observeRateOnOrBefore(usd, amd, day).first()!!.rate)
        // A deleted rate's key is free again: the next upsert makes a new row.
        val again = rates.upsert(rate(day, "392"))
        // again gets a new id, not the deleted one.
        assertNotEquals(first, again)
        val s = first.value.toString()
        // First's CREATE and UPDATE, two CREATEs from upsertAll, the DELETE, then again's CREATE;
        // this test writes nothing but rates, so these are all the entries.
        assertEquals(listOf("CREATE", "UPDATE", "CREATE", "CREATE", "DELETE", "CREATE"), log().map { it.split(' ')[1] })
        // The first two entries both carry first's id.
        assertEquals(listOf("EXCHANGE_RATE CREATE $s", "EXCHANGE_RATE UPDATE $s"), log().take(2))
    }
}
