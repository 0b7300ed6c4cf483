/*
 * Runs MainActivity over the real database and drives the Аналитика tab. Each test seeds accounts,
 * categories and expenses through Seed and opens a section. It then checks the screen and, where
 * it changes state, the repository behind it. The cases are period stepping on the hub, hiding and
 * restoring a detected recurring payment, a parent category's own operations, the month pace in a
 * month without a budget, and taking an account out of savings.
 */
package app.moneta.feature.analytics

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import app.moneta.android.MainActivity
import app.moneta.feature.accounts.shows
import app.moneta.feature.accounts.tap
import app.moneta.feature.accounts.until
import app.moneta.core.model.account.AccountInput
import app.moneta.core.model.account.AccountType
import app.moneta.core.model.category.CategoryInput
import app.moneta.core.model.category.CategoryKind
import app.moneta.core.model.repository.CategoryRepository
import app.moneta.core.model.repository.AccountRepository
import app.moneta.core.model.repository.HiddenRecurringPatternRepository
import app.moneta.feature.analytics.state.label
import app.moneta.core.analytics.AnalyticsPeriod
import app.moneta.feature.budget.Seed
import app.moneta.stubs.Host
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minusMonth
import kotlinx.datetime.yearMonth
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Analytics from the app's start: the Аналитика tab over the real database. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsJobsTest {
    val app = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(Host()).around(app)

    @Test fun hubFollowsPeriodChange() {
        val card = Seed.card(1_000_000)
        val cafe = Seed.category("Кафе")
        val month = Seed.today.yearMonth
        // This month has 50_000 and last month 120_000 in Кафе, so each period's category block
        // must show its own sum.
        Seed.expense(card, cafe, 50_000, Seed.today)
        Seed.expense(card, cafe, 120_000, month.minusMonth().firstDay)
        app.onNodeWithText("Аналитика").performClick()
        app.shows(AnalyticsPeriod.Month(month).label())
        app.shows("Расходы по категориям")
        // Both texts are matched on one node, so the sum must sit inside the category block, not
        // anywhere else on screen.
        app.onNode(hasText("Расходы по категориям") and hasText(Seed.shown(50_000, whole = true))).assertExists()
        app.onNodeWithContentDescription("Предыдущий период").performClick()
        app.shows(AnalyticsPeriod.Month(month.minusMonth()).label())
        app.onNode(hasText("Расходы по категориям") and hasText(Seed.shown(120_000, whole = true))).assertExists()
    }

    @Test fun hidingAndRestoringDetectedRecurringPattern() {
        val card = Seed.card(1_000_000)
        val phone = Seed.category("Связь")
        var month = Seed.today.yearMonth
        // Four payments on the 5th of each of the four months before this one, all with the same
        // comment, give a repeating pattern named by category and comment.
        repeat(4) {
            month = month.minusMonth()
            Seed.expense(card, phone, 50_000, LocalDate(month.year, month.month, 5), "Мобильный")
        }
        app.onNodeWithText("Аналитика").performClick()
        app.shows("Расходы по категориям")
        // The section lies below the fold; the first scrollable container is scrolled to it before
        // the click.
        app.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Повторяющиеся платежи"))
        app.onNodeWithText("Повторяющиеся платежи").performClick()
        app.shows("Связь / Мобильный")
        app.onNodeWithText("Связь / Мобильный").performClick()
        // Marking the pattern as not recurring moves it into the hidden list and stores one hidden
        // entry.
        app.onNodeWithText("Не повторяется").performClick()
        app.shows("Скрытые · 1")
        val hidden = Seed.koin<HiddenRecurringPatternRepository>()
        assertEquals(1, runBlocking { hidden.observeHidden().first() }.size)
        app.onNodeWithText("Вернуть").performClick()
        // Waits for the hidden header to vanish before checking that the pattern row is back and
        // nothing is stored as hidden.
        app.waitUntil(timeoutMillis = 10_000) { app.onAllNodesWithText("Скрытые · 1").fetchSemanticsNodes().isEmpty() }
        app.onNodeWithText("Связь / Мобильный").assertExists()
        assertEquals(0, runBlocking { hidden.observeHidden().first() }.size)
    }

    @Test fun whyRowWithoutSubcategoryListsOnlyTheParentsOwnOperations() {
        val card = Seed.card(1_000_000)
        val food = Seed.category("Еда")
        // Кафе is a subcategory of Еда; its 30_000 this month must not appear among the parent's
        // own operations.
        val cafe = runBlocking { Seed.koin<CategoryRepository>().create(CategoryInput(food, "Кафе", CategoryKind.EXPENSE, false, null, null)) }
        var month = Seed.today.yearMonth
        repeat(3) {
            month = month.minusMonth()
            Seed.expense(card, food, 10_000, month.firstDay, "Рынок")
        }
        // Three months of 10_000 and then 40_000 now put Еда above its usual level in the
        // comparison.
        Seed.expense(card, food, 40_000, Seed.today.yearMonth.firstDay, "Рынок")
        Seed.expense(card, cafe, 30_000, Seed.today.yearMonth.firstDay, "Обед")
        app.onNodeWithText("Аналитика").performClick()
        app.shows("Расходы по категориям")
        app.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Сравнение с обычным"))
        app.onNodeWithText("Сравнение с обычным").performClick()
        app.shows("Больше обычного")
        app.tap("Еда", substring = true)
        app.tap("Без подкатегории", substring = true)
        app.shows("Карта · Рынок")
        // Only the parent's own Рынок row is listed; Кафе's Обед row is not.
        assertEquals(0, app.onAllNodesWithText("Карта · Обед").fetchSemanticsNodes().size)
    }

    @Test fun envelopePaceInAMonthWithoutBudgetHeadsTheTotalAsTotal() {
        val card = Seed.card(1_000_000)
        Seed.expense(card, Seed.category("Продукты"), 30_000, Seed.today)
        Seed.expense(card, Seed.category("Кафе"), 70_000, Seed.today.yearMonth.minusMonth().firstDay)
        app.tap("Бюджет")
        // Starts a budget; the previous month, opened below, is the month without one.
        app.tap("Начать с", substring = true)
        app.shows("Свободно для распределения")
        app.onNodeWithText("Аналитика").performClick()
        app.shows("Расходы по категориям")
        app.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Темп месяца"))
        app.tap("Темп месяца")
        app.tap("Продукты")
        app.shows("Продукты · потрачено", substring = true)
        // In the previous month there is no envelope pace, so the total heads the section and no
        // Продукты pace line may remain.
        app.onNodeWithContentDescription("Предыдущий период").performClick()
        app.shows("темпа конверта нет", substring = true)
        app.shows("Потрачено с 1 по", substring = true)
        assertEquals(0, app.onAllNodesWithText("Продукты · потрачено", substring = true).fetchSemanticsNodes().size)
    }

    @Test fun countingAnAccountInSavings() {
        Seed.expense(Seed.card(1_000_000), Seed.category("Кафе"), 50_000, Seed.today)
        val accounts = Seed.koin<AccountRepository>()
        val deposit = runBlocking {
            // An off-budget deposit that the test expects to find among the savings accounts and
            // counted in savings until it is tapped.
            accounts.create(AccountInput("Вклад", AccountType.DEPOSIT, Seed.RUB, false, false, 500_000, Seed.today, null))
        }
        app.onNodeWithText("Аналитика").performClick()
        app.shows("Расходы по категориям")
        app.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Запас"))
        app.onNodeWithText("Запас").performClick()
        app.shows("Счета в запасе")
        app.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Вклад"))
        app.onNodeWithText("Вклад").performClick()
        // until lets the main looper run between checks, so the view model's write can land before
        // the stored flag is read.
        app.until { runBlocking { accounts.observeAccounts().first() }.single { it.id == deposit }.countInSavings == false }
    }
}
