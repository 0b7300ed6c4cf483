package app.moneta.feature.operations

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.moneta.android.MainActivity
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.account.AccountInput
import app.moneta.core.model.account.AccountType
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.category.CategoryInput
import app.moneta.core.model.category.CategoryKind
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.operation.Operation
import app.moneta.core.model.operation.OperationDetails
import app.moneta.core.model.repository.AccountRepository
import app.moneta.core.model.repository.CategoryRepository
import app.moneta.core.model.repository.OperationRepository
import app.moneta.stubs.Host
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OperationsJobsTest {
    val app = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(Host()).around(object : org.junit.rules.ExternalResource() {
        override fun before() = org.koin.core.context.stopKoin()
    }).around(app)

    private inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    private fun account(name: String, currency: String = "RUB"): AccountId = runBlocking {
        koin<AccountRepository>().create(
            AccountInput(name, AccountType.CARD, CurrencyCode(currency), true, false, 0, LocalDate(2024, 1, 1), null),
        )
    }

    private fun category(name: String): CategoryId = runBlocking {
        koin<CategoryRepository>().create(CategoryInput(null, name, CategoryKind.EXPENSE, false, null, null))
    }

    private fun operations(): List<Operation> = runBlocking { koin<OperationRepository>().observeOperations().first() }

    private fun tap(text: String) = app.onNodeWithText(text).performClick()

    /** Keys of the app keypad, which sits at the bottom of the editor. */
    private fun type(keys: String) = keys.forEach {
        app.onAllNodes(hasText(it.toString()) and hasClickAction()).onLast().performClick()
    }

    private fun dump(tag: String = "") = println("== $tag\n" +
        app.onAllNodes(androidx.compose.ui.test.isRoot().not()).fetchSemanticsNodes().mapNotNull { n ->
            val t = n.config.getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.Text) { null }?.joinToString("|")
            val d = n.config.getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.ContentDescription) { null }?.joinToString("|")
            if (t == null && d == null) null else "[$t] {$d}"
        }.joinToString("\n"),
    )

    @Test fun expenseWithKeypadExpressionLandsInFeed() {
        account("Карта")
        category("Еда")
        app.onNodeWithContentDescription("Новая операция").performClick()
        app.waitForIdle()
        dump()
        type("1200+300")
        app.waitForIdle()
        dump()
        app.onNodeWithContentDescription("Сохранить").performClick()
        app.waitUntil(10_000) { operations().isNotEmpty() }
        val details = operations().single().details as OperationDetails.Expense
        assertEquals(150_000L, details.amountMinor)
        app.waitForIdle()
        dump()
    }

    @Test fun transferBetweenTwoCurrencies() {
        account("Карта")
        account("Доллары", "USD")
        app.onNodeWithContentDescription("Новая операция").performClick()
        tap("Перевод")
        app.waitForIdle()
        dump("transfer")
    }

    @Test fun debtGave() {
        account("Карта")
        tap("Счета")
        app.waitForIdle()
        app.onNodeWithContentDescription("Добавить").performClick()
        app.waitForIdle()
        tap("Долг")
        app.waitForIdle()
        dump("debt")
    }

    @Test fun recurring() {
        account("Карта")
        category("Аренда")
        app.onNodeWithContentDescription("Регулярные операции").performClick()
        app.waitForIdle()
        dump("list")
        tap("Новая регулярная")
        app.waitForIdle()
        dump("form")
    }
}
