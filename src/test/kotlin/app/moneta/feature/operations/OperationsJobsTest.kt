/*
 * Drives the operation screens of the running app through Compose semantics, seeding and checking
 * data through Koin repositories and, in one test, a view model. Each test starts from a fresh
 * Koin, so it sees only the records it creates itself. UI steps go through tap, which waits for a
 * clickable match and clicks the last one. Checks poll with settle, which runs the main looper's
 * queued work between database reads. Dates come from the system clock, so rule starts and feed
 * positions follow the real today.
 */
package app.moneta.feature.operations

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import app.moneta.android.MainActivity
import app.moneta.core.designsystem.component.KeypadKey
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.account.AccountInput
import app.moneta.core.model.account.AccountType
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.category.CategoryInput
import app.moneta.core.model.category.CategoryKind
import app.moneta.core.model.common.PeriodUnit
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.operation.DebtDirection
import app.moneta.core.model.operation.Operation
import app.moneta.core.model.operation.OperationDetails
import app.moneta.core.model.operation.OperationInput
import app.moneta.core.model.recurring.OccurrenceKey
import app.moneta.core.model.repository.AccountRepository
import app.moneta.core.model.repository.CategoryRepository
import app.moneta.core.model.repository.OperationRepository
import app.moneta.core.model.repository.PayeeRepository
import app.moneta.core.model.repository.RecurringOperationRepository
import app.moneta.feature.operations.entry.debt.DebtEntryKind
import app.moneta.feature.operations.entry.debt.DebtEntryTarget
import app.moneta.feature.operations.entry.debt.DebtEntryUiState
import app.moneta.feature.operations.entry.debt.DebtEntryViewModel
import app.moneta.stubs.Host
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Operations driven from the launcher: feed, editor, deletion with undo, debt entry, recurring rules. */
@RunWith(RobolectricTestRunner::class)
class OperationsJobsTest {
    val app = createAndroidComposeRule<MainActivity>()

    /** A fresh Koin (and so a fresh database) for each test; the last test's Koin outlives its activity. */
    private val freshKoin = object : ExternalResource() {
        // In the chain this runs after Host and before the activity rule, so the previous test's
        // Koin is stopped before the new activity starts the app.
        override fun before() = stopKoin()
    }

    @get:Rule val rules: RuleChain = RuleChain.outerRule(Host()).around(freshKoin).around(app)

    /**
     * Read once from the system clock and zone. Seeded expenses default to it, and the new rule is
     * expected to start on it.
     */
    private val today = Clock.System.todayIn(TimeZone.currentSystemDefault())

    private inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    private fun <T> db(block: suspend () -> T): T = runBlocking { block() }

    /**
     * Creates a card account in the given currency, RUB by default, and returns its id.
     */
    private fun account(name: String, currency: String = "RUB"): AccountId = db {
        koin<AccountRepository>().create(
            AccountInput(name, AccountType.CARD, CurrencyCode(currency), true, false, 0, LocalDate(2024, 1, 1), null),
        )
    }

    private fun category(name: String): CategoryId = db {
        koin<CategoryRepository>().create(CategoryInput(null, name, CategoryKind.EXPENSE, false, null, null))
    }

    /**
     * Dated today unless a date is given, so it lands in the current feed.
     */
    private fun expense(account: AccountId, minor: Long, category: CategoryId, date: LocalDate = today) = db {
        koin<OperationRepository>().create(
            OperationInput(date, OperationDetails.Expense(account, minor, category, null), null, emptySet()),
        )
    }

    /**
     * A single snapshot: the first value the flow emits.
     */
    private fun operations(): List<Operation> = db { koin<OperationRepository>().observeOperations().first() }

    /**
     * Polls for up to ten seconds until at least one node matches.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        app.waitUntil(10_000) { app.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for [condition] while running the main looper's posted work (a view model without a screen). */
    private fun settle(condition: () -> Boolean) =
        app.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * The last match is clicked, because the keypad sits last on the editor and its digit keys
     * share their text with other nodes.
     */
    private fun tap(matcher: SemanticsMatcher) {
        waitFor(matcher)
        app.onAllNodes(matcher).onLast().performClick()
        app.waitForIdle()
    }

    /**
     * Only clickable nodes match, so plain labels with the same text are skipped.
     */
    private fun tap(text: String) = tap(hasText(text) and hasClickAction())

    private fun tapIcon(description: String) = tap(hasContentDescription(description) and hasClickAction())

    /** Keys of the app keypad, which sits last on the editor. */
    private fun type(keys: String) = keys.forEach { tap(it.toString()) }

    /** A feed row holding all [texts], scrolled into view. */
    private fun feedRow(vararg texts: String): SemanticsMatcher {
        // All texts must match one node, each as a substring. reduce throws if no text is given.
        val row = texts.map { hasText(it, substring = true) }.reduce(SemanticsMatcher::and)
        // Scrolling fails while the row is not yet in the list, so it is retried until it succeeds
        // or ten seconds pass.
        app.waitUntil(10_000) {
            runCatching { app.onNode(hasScrollToIndexAction()).performScrollToNode(row) }.isSuccess
        }
        return row
    }

    @Test fun expenseTypedAsExpressionLandsInFeed() {
        val card = account("Карта")
        category("Еда")
        val taxi = category("Такси")
        tapIcon("Новая операция")
        // 1 200 + 300 = 1 500, stored as 150 000 minor units. The feed row then matches "500,00"
        // as a substring of the amount shown.
        type("1200+300")
        tap("Такси")
        tapIcon("Сохранить")
        settle { operations().isNotEmpty() }
        assertEquals(OperationDetails.Expense(card, 150_000, taxi, null), operations().single().details)
        feedRow("Такси", "Карта", "500,00")
    }

    @Test fun transferBetweenTwoCurrencies() {
        val rub = account("Карта")
        val usd = account("Доллары", "USD")
        tapIcon("Новая операция")
        tap("Перевод")
        type("100")
        // Opens the receiving side's amount before it is typed.
        tap(hasText("Зачислить на") and hasClickAction())
        type("9000")
        tapIcon("Сохранить")
        settle { operations().isNotEmpty() }
        // 100 dollars is 10 000 minor units and 9 000 roubles is 900 000. The assertion fixes
        // Доллары as the source and Карта as the target.
        assertEquals(OperationDetails.Transfer(usd, 10_000, rub, 900_000, null), operations().single().details)
        feedRow("Доллары → Карта", "100,00")
    }

    @Test fun editThenDeleteWithUndo() {
        val card = account("Карта")
        val food = category("Еда")
        val id = expense(card, 50_000, food)
        tap(feedRow("Еда", "500,00"))
        tap(hasText("Сумма расхода", substring = true) and hasClickAction())
        // Three presses of Стереть clear the three digits of 500, so typing 700 gives 70 000 minor
        // units.
        repeat(3) { tapIcon("Стереть") }
        type("700")
        tapIcon("Сохранить")
        settle { (operations().single().details as OperationDetails.Expense).amountMinor == 70_000L }

        tap(feedRow("Еда", "700,00"))
        // Deleting empties the repository, and Вернуть brings the operation back under its
        // original id.
        tap("Удалить")
        settle { operations().isEmpty() }
        tap("Вернуть")
        settle { operations().map { it.id } == listOf(id) }
        feedRow("Еда", "700,00")
    }

    @Test fun debtGivenToKnownPerson() {
        val card = account("Карта")
        val anna = db { koin<PayeeRepository>().create("Аня") }
        // A prior entry with Аня, so she already exists as a person when the debt screen opens.
        val took = OperationDetails.Debt(card, 10_000, DebtDirection.RECEIVED, anna)
        db { koin<OperationRepository>().create(OperationInput(today, took, null, emptySet())) }
        tap("Счета")
        tapIcon("Добавить")
        tap("Долг")
        tap("Дал")
        tap("Аня")
        // 2 500 becomes 250 000 minor units.
        type("2500")
        tapIcon("Сохранить")
        settle { operations().size == 2 }
        // The seeded entry is excluded, which leaves the one made on the screen.
        assertEquals(
            OperationDetails.Debt(card, 250_000, DebtDirection.GIVEN, anna),
            operations().single { it.details != took }.details,
        )
    }

    /** The debt entry's new-name branch, through the screen's view model: the name dialog never settles under Robolectric. */
    @Test fun debtToNewNameFindsOrCreatesThePerson() {
        val card = account("Карта")
        val payees = koin<PayeeRepository>()
        val bob = db { payees.create("Боря") }
        // Each call builds a new view model from Koin for a new GIVE entry with no person set.
        // While the call runs, its state is collected on the main dispatcher and then cancelled at
        // the end.
        fun give(name: String, count: Int) {
            val model: DebtEntryViewModel = GlobalContext.get().get { parametersOf(DebtEntryTarget.New(null, DebtEntryKind.GIVE)) }
            val watching = model.state.launchIn(CoroutineScope(Dispatchers.Main))
            settle { model.state.value is DebtEntryUiState.Ready }
            // The name is padded with spaces; the stored names and the findByName lookup show the
            // padding is not kept.
            model.addPerson(" $name ")
            // Waits for either outcome of addPerson: a new person pending or an existing one
            // selected.
            settle { (model.state.value as DebtEntryUiState.Ready).let { it.newPerson != null || it.people.any { p -> p.selected } } }
            // A single key 7 is 700 minor units.
            model.onKey(KeypadKey.Digit(7))
            model.save()
            // count is the expected total, so each call must add exactly one operation.
            settle { operations().size == count }
            watching.cancel()
        }
        give("Аня", 1)
        // Боря already exists, so this call must reuse bob's id rather than add a third payee.
        give("Боря", 2)
        val anna = db { payees.findByName("Аня") }!!
        assertEquals(listOf("Аня", "Боря"), db { payees.observePayees().first() }.map { it.name }.sorted())
        assertEquals(
            setOf(OperationDetails.Debt(card, 700, DebtDirection.GIVEN, anna), OperationDetails.Debt(card, 700, DebtDirection.GIVEN, bob)),
            operations().map { it.details }.toSet(),
        )
    }

    @Test fun monthlyRuleOccurrenceSkippedThenPosted() {
        val card = account("Карта")
        tapIcon("Регулярные операции")
        tap("Новая регулярная")
        tap("Месяц")
        // 2 500 becomes 250 000 minor units. The rule has no category and starts today.
        type("2500")
        tapIcon("Готово")
        tap("Сохранить")
        val recurring = koin<RecurringOperationRepository>()
        settle { db { recurring.observeRecurringOperations().first() }.isNotEmpty() }
        val rule = db { recurring.observeRecurringOperations().first() }.single()
        assertEquals(PeriodUnit.MONTH to today, rule.rule.unit to rule.rule.startDate)
        tapIcon("Назад")

        // The occurrence due today, which the feed offers to skip or post.
        val key = OccurrenceKey(rule.id, today)
        tap(feedRow("Пропустить"))
        // Skipping marks the key as handled, and Вернуть unmarks it.
        settle { key in db { recurring.observeHandled().first() } }
        tap("Вернуть")
        settle { key !in db { recurring.observeHandled().first() } }

        tap(feedRow("Провести"))
        // Posting creates an operation linked to the rule and marks the same occurrence as
        // handled.
        tapIcon("Провести")
        settle { operations().isNotEmpty() }
        val posted = operations().single()
        assertEquals(rule.id, posted.recurringOperationId)
        assertEquals(OperationDetails.Expense(card, 250_000, null, null), posted.details)
        settle { key in db { recurring.observeHandled().first() } }
    }

    @Test fun feedFiltersByAccount() {
        expense(account("Карта"), 10_000, category("Еда"))
        expense(account("Наличные"), 20_000, category("Такси"))
        feedRow("Еда")
        tap("Все счета")
        // Matching inside the popup picks the menu entry rather than a feed row with the same
        // account name.
        tap(hasText("Наличные") and hasAnyAncestor(isPopup()))
        feedRow("Такси", "200,00")
        // The other account's row must leave the feed.
        app.waitUntil(10_000) { app.onAllNodes(hasText("Еда")).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun todayChipFollowsTheListAfterAFilterChange() {
        val cash = account("Наличные")
        account("Карта")
        val taxi = category("Такси")
        // Fifteen expenses today and one five days ahead, so planned items sit above today's rows.
        repeat(15) { expense(cash, 10_000, taxi) }
        expense(cash, 20_000, taxi, today.plus(DatePeriod(days = 5)))
        waitFor(hasText("Выше — запланированное", substring = true))
        tap("Все счета")
        tap(hasText("Наличные") and hasAnyAncestor(isPopup()))
        // The chip's label and the list's filter come in one state, so the filtered list is in place.
        app.waitUntil(10_000) { app.onAllNodes(hasText("Все счета")).fetchSemanticsNodes().isEmpty() }
        // Scrolls back to the first item before the chip is looked for.
        app.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        waitFor(hasText("\u041a \u0441\u0435\u0433\u043e\u0434\u043d\u044f"))
    }
}
