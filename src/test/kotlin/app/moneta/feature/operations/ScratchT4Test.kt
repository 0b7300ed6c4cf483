package app.moneta.feature.operations

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.semantics.SemanticsProperties
import app.moneta.android.MainActivity
import app.moneta.core.model.account.*
import app.moneta.core.model.category.*
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.operation.*
import app.moneta.core.model.repository.*
import app.moneta.stubs.Host
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import kotlinx.datetime.todayIn
import app.moneta.core.model.recurring.*
import app.moneta.core.model.common.PeriodUnit
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScratchT4Test {
    val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(Host()).around(object : ExternalResource() { override fun before() = org.koin.core.context.stopKoin() }).around(app)
    private inline fun <reified T : Any> koin(): T = GlobalContext.get().get()
    private fun <T> db(b: suspend () -> T) = runBlocking { b() }
    private fun account(name: String, currency: String = "RUB", type: AccountType = AccountType.CARD) = db { koin<AccountRepository>().create(AccountInput(name, type, CurrencyCode(currency), true, false, 0, LocalDate(2024, 1, 1), null)) }
    private fun category(name: String, parent: CategoryId? = null) = db { koin<CategoryRepository>().create(CategoryInput(parent, name, CategoryKind.EXPENSE, false, null, null)) }
    private fun ops() = db { koin<OperationRepository>().observeOperations().first() }
    private fun dump(tag: String) = println("== $tag\n" + app.onAllNodes(isRoot().not()).fetchSemanticsNodes().mapNotNull { n ->
        val t = n.config.getOrElseNullable(SemanticsProperties.Text) { null }?.joinToString("|")
        val d = n.config.getOrElseNullable(SemanticsProperties.ContentDescription) { null }?.joinToString("|")
        if (t == null && d == null) null else "[$t] {$d}" }.joinToString("\n"))
    private fun tap(m: SemanticsMatcher, tag: String) {
        try { app.waitUntil(5_000) { app.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }; app.onAllNodes(m).onLast().performClick(); app.waitForIdle() }
        catch (e: Throwable) { dump("FAILED at $tag"); throw e }
    }
    private fun tap(t: String) = tap(hasText(t) and hasClickAction(), t)
    private fun icon(t: String) = tap(hasContentDescription(t) and hasClickAction(), t)
    private fun type(k: String) = k.forEach { tap(it.toString()) }

    fun pickers() {
        account("Карта")
        val food = category("Еда"); val taxi = category("Такси"); category("Кафе", food)
        icon("Новая операция")
        type("250")
        tap("Такси")
        dump("after taxi")
        tap("Все…")
        dump("all cats")
        tap("Кафе")
        dump("after kafe")
        tap("Получатель")
        app.onAllNodes(hasSetTextAction()).onLast().performTextInput("Магнит")
        app.waitForIdle()
        dump("payee page")
        tap(hasText("Магнит", substring = true) and hasClickAction(), "create payee")
        dump("after payee")
        tap("метка")
        app.onAllNodes(hasSetTextAction()).onLast().performTextInput("отпуск")
        app.waitForIdle()
        dump("tags page")
        tap(hasText("отпуск", substring = true) and hasClickAction(), "create tag")
        dump("after tag create")
        tap("Готово")
        dump("after tags")
        app.onNode(hasSetTextAction() and hasContentDescription("Комментарий")).performTextInput("обед")
        tap("Сохранить")
        app.waitUntil(5000) { ops().isNotEmpty() }
        println("OP " + ops())
        dump("feed")
    }

    fun foreign() {
        account("Карта")
        icon("Новая операция")
        tap("₽ RUB")
        dump("currency sheet")
        tap(hasText("USD", substring = true) and hasClickAction(), "usd")
        type("10")
        app.waitUntil(10000) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); app.onAllNodes(hasText("Ищем курс…")).fetchSemanticsNodes().isEmpty() }
        app.waitForIdle()
        dump("foreign")
        icon("Сохранить")
        app.waitUntil(5000) { ops().isNotEmpty() }
        println("OP " + ops())
    }

    fun recurringList() {
        val card = account("Карта")
        icon("Регулярные операции")
        tap("Новая регулярная")
        type("100")
        icon("Готово")
        tap("Неделя")
        tap("Сохранить")
        dump("list after save")
        tap(hasText("Без категории", substring = true) and hasClickAction(), "open rule")
        dump("edit rule")
        tap("Сохранить")
        dump("list after edit")
    }

    fun futureAndSwipe() {
        val card = account("Карта"); val food = category("Еда")
        val today = kotlin.time.Clock.System.let { kotlinx.datetime.LocalDate(2000,1,1) }
        db { koin<OperationRepository>().create(OperationInput(LocalDate(2030, 1, 5), OperationDetails.Expense(card, 100, food, null), null, emptySet())) }
        db { koin<OperationRepository>().create(OperationInput(LocalDate(2024, 1, 5), OperationDetails.Expense(card, 200, food, null), null, emptySet())) }
        app.waitForIdle()
        dump("feed")
        tap("Всё время")
        dump("months")
        tap("Категория")
        dump("cats")
    }

    private fun seedRule(card: AccountId, minor: Long, details: OperationDetails? = null) = db {
        val today = kotlin.time.Clock.System.todayIn(kotlinx.datetime.TimeZone.currentSystemDefault())
        koin<RecurringOperationRepository>().create(RecurringOperationInput(
            details ?: OperationDetails.Expense(card, minor, null, null), null,
            RecurrenceRule(today, null, PeriodUnit.MONTH, 1)))
    }

    @Test fun postRemember() {
        val card = account("Карта")
        val id = seedRule(card, 10_000)
        app.waitForIdle()
        dump("feed")
        tap(hasText("Провести") and hasClickAction(), "post")
        dump("post editor")
        icon("Стереть"); icon("Стереть"); icon("Стереть"); type("150")
        dump("post typed")
        tap(hasText("Новая сумма для следующих", substring = true) and hasClickAction(), "switch")
        dump("switch on")
        icon("Провести")
        app.waitUntil(5000) { ops().isNotEmpty() }
        println("OP " + ops())
        println("RULE " + db { koin<RecurringOperationRepository>().observeRecurringOperation(id).first() })
    }

    @Test fun debtEditDelete() {
        val card = account("Карта")
        val anna = db { koin<PayeeRepository>().create("Аня") }
        db { koin<OperationRepository>().create(OperationInput(LocalDate(2025, 1, 5), OperationDetails.Debt(card, 10_000, DebtDirection.GIVEN, anna), null, emptySet())) }
        app.waitForIdle()
        dump("feed")
        tap(hasText("Аня", substring = true) and hasClickAction(), "open debt")
        dump("debt edit")
        tap("Удалить")
        app.waitUntil(5000) { ops().isEmpty() }
        dump("after delete")
    }

    @Test fun ruleDelete() {
        val card = account("Карта")
        val id = seedRule(card, 10_000)
        icon("Регулярные операции")
        dump("list")
        tap(hasText("Без категории", substring = true) and hasClickAction(), "open rule")
        icon("Ещё действия")
        dump("menu")
        tap("Удалить правило")
        dump("dialog")
        tap("Удалить")
        app.waitUntil(5000) { db { koin<RecurringOperationRepository>().observeRecurringOperations().first() }.isEmpty() }
        dump("after")
    }

    @Test fun swipeDelete() {
        val card = account("Карта"); val food = category("Еда")
        db { koin<OperationRepository>().create(OperationInput(LocalDate(2025, 1, 5), OperationDetails.Expense(card, 100, food, null), null, emptySet())) }
        app.waitForIdle()
        app.onNode(hasText("Еда") and hasClickAction()).performTouchInput { swipeLeft() }
        app.waitForIdle()
        dump("after swipe")
        app.waitUntil(5000) { ops().isEmpty() }
        tap("Вернуть")
        app.waitUntil(5000) { ops().isNotEmpty() }
    }
}
