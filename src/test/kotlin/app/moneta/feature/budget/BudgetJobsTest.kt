/*
 * Tests the Бюджет tab through the real database. Each test seeds accounts, categories and
 * expenses with Seed, then starts the budget through startBudget, taps keypad keys by their text,
 * and compares amounts formatted with Seed.shown. The allocate test also reads the saved
 * allocations from BudgetRepository, to check that the dialog wrote what it showed.
 */
package app.moneta.feature.budget

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.moneta.android.MainActivity
import app.moneta.feature.accounts.shows
import app.moneta.core.designsystem.format.RuDates
import app.moneta.core.model.repository.BudgetRepository
import app.moneta.stubs.Host
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.minusMonth
import kotlinx.datetime.yearMonth
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The budget month and its allocations from the app's start: the Бюджет tab over the real database. */
@RunWith(RobolectricTestRunner::class)
class BudgetJobsTest {
    val app = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(Host()).around(app)

    /**
     * Clicks an exact-text node at once, with no waiting. Callers wait with app.shows first where
     * the node appears late.
     */
    private fun tap(text: String) = app.onNodeWithText(text).performClick()

    /** Opens the Бюджет tab and starts the budget from the current month. */
    private fun startBudget() {
        tap("Бюджет")
        // Waits for the start offer before clicking it. The next check confirms that the budget
        // screen has opened.
        app.shows("Начать с", substring = true)
        app.onNodeWithText("Начать с", substring = true).performClick()
        app.shows("Свободно для распределения")
    }

    @Test fun startingAndAllocatingMovesFreeMoney() {
        // 1_000_000 minor units is the card balance, and it is all free money once the budget
        // starts.
        Seed.card(1_000_000)
        Seed.category("Продукты")
        startBudget()
        app.shows(Seed.shown(1_000_000))
        tap("Продукты")
        // Typing «3» and then «000» enters 3000, which is 300_000 minor units. Free money drops
        // from 1_000_000 to 700_000.
        tap("3")
        tap("000")
        app.onNodeWithContentDescription("Сохранить сумму").performClick()
        app.shows(Seed.shown(700_000))
        // One node carries both the category name and its allocated amount.
        app.onNode(hasText("Продукты") and hasText(Seed.shown(300_000))).assertExists()
    }

    @Test fun previousMonthShowsReferenceBeforeStart() {
        val card = Seed.card(1_000_000)
        val food = Seed.category("Продукты")
        val last = Seed.today.yearMonth.minusMonth()
        // The expense lands on the first day of the month before the budget's start month.
        Seed.expense(card, food, 120_000, last.firstDay)
        startBudget()
        app.onNodeWithContentDescription("Предыдущий месяц").performClick()
        app.shows(RuDates.title(last))
        app.shows("Бюджет ведётся с", substring = true)
        // The category's row in that reference month shows the spending as -120_000.
        app.onNode(hasText("Продукты") and hasText(Seed.shown(-120_000))).assertExists()
    }

    @Test fun allocateDialogSpreadsFreeMoney() {
        Seed.card(1_000_000)
        val food = Seed.category("Продукты")
        val transport = Seed.category("Транспорт")
        startBudget()
        tap("Распределить")
        app.shows("Осталось распределить")
        // The dialog's rows carry last month's spending under the name.
        fun row(name: String) = app.onNode(hasText(name) and hasText("трат не было", substring = true)).performClick()
        row("Продукты")
        tap("2")
        tap("000")
        // 2000 typed is 200_000, so 1_000_000 − 200_000 leaves 800_000. The next 1000 leaves
        // 700_000.
        app.shows(Seed.shown(800_000))
        row("Транспорт")
        tap("1")
        tap("000")
        app.shows(Seed.shown(700_000))
        tap("Готово")
        app.shows("Свободно для распределения")
        app.shows(Seed.shown(700_000))
        val month = Seed.today.yearMonth
        val saved = runBlocking { Seed.koin<BudgetRepository>().observeAllocations(month, month).first() }
        // Compares as a set, so the order in which allocations are returned does not matter.
        assertEquals(setOf(food to 200_000L, transport to 100_000L), saved.map { it.categoryId to it.amount.amountMinor }.toSet())
    }
}
