package app.moneta.feature.analytics

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.semantics.SemanticsProperties
import app.moneta.android.MainActivity
import app.moneta.core.model.budget.AllocationChange
import app.moneta.core.model.category.CategoryInput
import app.moneta.core.model.category.CategoryKind
import app.moneta.core.model.operation.OperationDetails
import app.moneta.core.model.operation.OperationInput
import app.moneta.core.model.repository.BudgetRepository
import app.moneta.core.model.repository.CategoryRepository
import app.moneta.core.model.repository.OperationRepository
import app.moneta.core.model.repository.SettingsRepository
import app.moneta.feature.budget.FreshKoin
import app.moneta.feature.budget.Seed
import app.moneta.stubs.Host
import app.moneta.core.model.common.PeriodUnit
import app.moneta.core.model.recurring.RecurrenceRule
import app.moneta.core.model.recurring.RecurringOperationInput
import app.moneta.core.model.repository.RecurringOperationRepository
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.account.AccountType
import app.moneta.core.model.account.AccountInput
import app.moneta.core.model.repository.AccountRepository
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minusMonth
import kotlinx.datetime.plusMonth
import kotlinx.datetime.yearMonth
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScratchT5Test {
    val app = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(Host()).around(FreshKoin()).around(app)

    private fun dump(tag: String = "") = println("== $tag\n" +
        app.onAllNodes(isRoot().not()).fetchSemanticsNodes().mapNotNull { n ->
            val t = n.config.getOrElseNullable(SemanticsProperties.Text) { null }?.joinToString("|")
            val d = n.config.getOrElseNullable(SemanticsProperties.ContentDescription) { null }?.joinToString("|")
            if (t == null && d == null) null else "[$t] {$d}"
        }.joinToString("\n"),
    )

    private fun seed() {
        val card = Seed.card(20_000_000)
        val food = Seed.category("Продукты")
        val cafe = Seed.category("Кафе")
        val phone = Seed.category("Связь")
        val salary = runBlocking { Seed.koin<CategoryRepository>().create(CategoryInput(null, "Зарплата", CategoryKind.INCOME, false, null, null)) }
        var m = Seed.today.yearMonth
        for (i in 0 until 14) {
            val d = { day: Int -> LocalDate(m.year, m.month, minOf(day, m.lastDay.day)) }
            if (d(3) <= Seed.today) Seed.expense(card, food, 300_000L + i * 10_000, d(3))
            if (d(12) <= Seed.today) Seed.expense(card, cafe, 80_000L + (i % 3) * 20_000, d(12))
            if (d(5) <= Seed.today) Seed.expense(card, phone, 50_000, d(5), "Мобильный")
            if (d(1) <= Seed.today) runBlocking {
                Seed.koin<OperationRepository>().create(OperationInput(d(1), OperationDetails.Income(card, 15_000_000, salary, null), null, emptySet()))
            }
            m = m.minusMonth()
        }
        val start = Seed.today.yearMonth.minusMonth().minusMonth()
        runBlocking {
            Seed.koin<SettingsRepository>().setBudgetStartMonth(start)
            var mm = start
            repeat(3) {
                Seed.koin<BudgetRepository>().setAllocations(listOf(AllocationChange(food, mm, Seed.rub(350_000)), AllocationChange(cafe, mm, Seed.rub(50_000))))
                mm = mm.plusMonth()
            }
        }
    }

    private fun back() {
        val n = app.onAllNodesWithContentDescription("Назад").fetchSemanticsNodes().size
        if (n > 0) app.onAllNodesWithContentDescription("Назад").onLast().performClick()
        app.waitForIdle()
    }

    private fun settle() { app.waitForIdle(); Thread.sleep(400); app.waitForIdle() }

    private fun open(card: String) {
        app.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(card))
        app.onAllNodesWithText(card).onFirst().performClick(); settle()
    }

    @Test fun drill() {
        seed()
        app.onNodeWithText("Аналитика").performClick()
        app.waitUntil(10_000) { app.onAllNodesWithText("Расходы по категориям").fetchSemanticsNodes().isNotEmpty() }
        try {
            open("Расходы по категориям")
            app.onNode(hasText("Кафе") and hasClickAction()).performClick(); settle(); dump("category Кафе")
            app.onAllNodes(hasClickAction() and hasText("Почему", substring = true)).onFirst().performClick(); settle(); dump("why")
        } catch (e: Throwable) { println("FAIL cat: $e") }
        try {
            app.onAllNodes(hasClickAction() and hasText("операци", substring = true)).onFirst().performClick(); settle(); dump("ops")
            app.onAllNodes(hasClickAction() and hasText("Кафе", substring = true)).onLast().performClick(); settle(); dump("ops click")
        } catch (e: Throwable) { println("FAIL ops: $e") }
        repeat(4) { back() }
        try {
            open("Календарь расходов")
            app.onNodeWithContentDescription("3, 3,0").performClick(); settle(); dump("cal day")
        } catch (e: Throwable) { println("FAIL cal: $e") }
        repeat(3) { back() }
        try {
            open("Темп месяца")
            app.onNode(hasText("Кафе") and hasClickAction()).performClick(); settle(); dump("pace env")
        } catch (e: Throwable) { println("FAIL pace: $e") }
    }

    @Test fun budgetExtras() {
        val card = Seed.card(1_000_000)
        val home = Seed.category("Дом")
        val repair = runBlocking { Seed.koin<CategoryRepository>().create(CategoryInput(home, "Ремонт", CategoryKind.EXPENSE, false, null, null)) }
        val salary = runBlocking { Seed.koin<CategoryRepository>().create(CategoryInput(null, "Зарплата", CategoryKind.INCOME, false, null, null)) }
        val usd = runBlocking { Seed.koin<AccountRepository>().create(AccountInput("Доллары", AccountType.CASH, CurrencyCode("USD"), true, false, 10_000, LocalDate(2025, 1, 1), null)) }
        Seed.expense(card, repair, 70_000, Seed.today)
        Seed.expense(usd, home, 1_000, Seed.today)
        val t = Seed.today
        val last = LocalDate(t.year, t.month, t.yearMonth.lastDay.day)
        runBlocking {
            Seed.koin<RecurringOperationRepository>().create(RecurringOperationInput(
                OperationDetails.Income(card, 5_000_000, salary, null), "Аванс",
                RecurrenceRule(last, null, PeriodUnit.MONTH, 1)))
            Seed.koin<RecurringOperationRepository>().create(RecurringOperationInput(
                OperationDetails.Expense(card, 30_000, repair, null), "Мастер",
                RecurrenceRule(last, null, PeriodUnit.MONTH, 1)))
            Seed.koin<SettingsRepository>().setBudgetStartMonth(t.yearMonth)
            Seed.koin<BudgetRepository>().setAllocations(listOf(AllocationChange(repair, t.yearMonth, Seed.rub(2_000_000))))
        }
        app.onNodeWithText("Бюджет").performClick(); settle(); dump("budget")
        try { app.onNodeWithText("Ожидается до конца месяца", substring = true).performClick(); settle(); dump("expected") ; androidx.test.espresso.Espresso.pressBack(); settle() } catch (e: Throwable) { println("FAIL exp: $e") }
        try { app.onNode(hasText("Дом") and hasClickAction() and hasText("доступно", substring = true)).performClick(); settle(); dump("group") ; androidx.test.espresso.Espresso.pressBack(); settle() } catch (e: Throwable) { println("FAIL group: $e") }
        try { app.onNode(hasText("Ремонт") and hasClickAction()).performClick(); settle(); dump("edit repair") } catch (e: Throwable) { println("FAIL repair: $e") }
        try { app.onNodeWithText("Доступно после правки", substring = true).performClick(); settle(); dump("envelope sheet") } catch (e: Throwable) { println("FAIL esheet: $e") }
    }

    @Test fun budgetSheets() {
        seed()
        app.onNodeWithText("Бюджет").performClick(); settle()
        try {
            app.onNode(hasText("Кафе") and hasClickAction()).performClick(); settle(); dump("edit Кафе")
            app.onAllNodesWithText("покрыть перерасход", substring = true).onFirst().performClick(); settle(); dump("after chip")
            app.onNodeWithContentDescription("Сохранить сумму").performClick(); settle(); dump("after save")
        } catch (e: Throwable) { println("FAIL edit: $e") }
        try {
            app.onNodeWithText("Распределить").performClick(); settle(); dump("allocate")
            app.onNodeWithText("Готово").performClick(); settle()
        } catch (e: Throwable) { println("FAIL alloc: $e") }
        try {
            repeat(3) { app.onNodeWithContentDescription("Предыдущий месяц").performClick(); settle() }
            dump("sep")
            app.onNode(hasText("Продукты") and hasClickAction()).performClick(); settle(); dump("sep envelope sheet")
        } catch (e: Throwable) { println("FAIL sep: $e") }
    }

    @Test fun visitAll() {
        seed()
        app.onNodeWithText("Аналитика").performClick()
        app.waitUntil(10_000) { app.onAllNodesWithText("Расходы по категориям").fetchSemanticsNodes().isNotEmpty() }
        dump("hub")
        val cards = listOf("Темп месяца", "Тренды", "Расходы по категориям", "Доходы и расходы", "Капитал", "Бюджет: план и факт",
            "Сравнение с обычным", "Повторяющиеся платежи", "Крупнейшие операции", "Календарь расходов", "Запас")
        for (c in cards) {
            try {
                app.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(c))
                app.onAllNodesWithText(c).onFirst().performClick()
                app.waitForIdle()
                Thread.sleep(500)
                app.waitForIdle()
                dump("report $c")
                back()
            } catch (e: Throwable) { println("FAIL $c: $e") }
        }
        app.onNodeWithText("Бюджет").performClick()
        app.waitForIdle(); Thread.sleep(500); app.waitForIdle()
        dump("budget")
        try {
            app.onNodeWithContentDescription("Следующий месяц").performClick(); app.waitForIdle(); Thread.sleep(300); app.waitForIdle()
            dump("budget next")
            app.onNodeWithContentDescription("Предыдущий месяц").performClick(); app.waitForIdle()
            app.onNodeWithText("на бюджетных счетах").performClick()
            app.onAllNodes(hasText("₽", substring = true) and hasClickAction()).onFirst().performClick()
            app.waitForIdle(); Thread.sleep(300); app.waitForIdle()
            dump("free sheet")
        } catch (e: Throwable) { println("FAIL budget: $e") }
    }
}
