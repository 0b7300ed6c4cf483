package app.moneta.feature.accounts

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import app.moneta.android.MainActivity
import app.moneta.core.model.category.CategoryInput
import app.moneta.core.model.category.CategoryKind
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.FixedDecimal
import app.moneta.core.model.operation.DebtDirection
import app.moneta.core.model.operation.OperationDetails
import app.moneta.core.model.operation.OperationInput
import app.moneta.core.model.rate.ExchangeRateInput
import app.moneta.core.model.rate.RateSource
import app.moneta.core.model.repository.*
import app.moneta.core.model.tag.TagInput
import app.moneta.stubs.Host
import kotlinx.coroutines.flow.first
import kotlinx.datetime.LocalDate
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@Config(qualifiers = "w320dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class ScratchT3Test {
    val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(Host()).around(FreshKoin()).around(app)

    private fun dump(tag: String) {
        app.waitForIdle()
        val texts = app.onAllNodesWithText("", substring = true, useUnmergedTree = true).fetchSemanticsNodes()
            .mapNotNull { n -> n.config.getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.Text) { null }?.joinToString() }
        println("DUMP $tag\n" + texts.joinToString(" | "))
    }

    @Test fun card() {
        db { koin<SettingsRepository>().setMainCurrency("AMD") }
        db { koin<ExchangeRateRepository>().upsert(ExchangeRateInput(LocalDate(2024, 1, 1), CurrencyCode("CHF"), CurrencyCode("AMD"), FixedDecimal.parse("450"), RateSource.MANUAL)) }
        val a = newAccount("Кошелёк", "AMD", 10_000_000)
        val b = newAccount("Франки", "CHF", 10_000)
        val cat = db { koin<CategoryRepository>().create(CategoryInput(null, "Еда", CategoryKind.EXPENSE, false, null, null)) }
        val ops = koin<OperationRepository>()
        db {
            ops.create(OperationInput(LocalDate(2024, 2, 1), OperationDetails.Expense(a, 50_000, cat, null), "обед", emptySet()))
            ops.create(OperationInput(LocalDate(2030, 2, 1), OperationDetails.Expense(a, 70_000, cat, null), null, emptySet()))
            ops.create(OperationInput(LocalDate(2024, 3, 1), OperationDetails.Transfer(a, 450_000, b, 1_000, null), null, emptySet()))
        }
        app.tap("Счета")
        dump("list")
        app.tap("Кошелёк")
        dump("card")
        app.onAllNodes(isToggleable()).onFirst().performClick()
        app.shows("Учёт в бюджете")
        dump("after switch")
        app.onAllNodesWithText("Изменить").fetchSemanticsNodes().size.let { println("DUMP n=$it") }
        app.onAllNodesWithText("Изменить")[1].performClick()

        try { app.until { db { koin<AccountRepository>().observeAccount(a).first() }?.inBudget == false } } catch (e: Throwable) { dump("FAILED"); throw e }
        dump("after confirm")
        println("DUMP inBudget=" + db { koin<AccountRepository>().observeAccount(a).first() }?.inBudget)
        app.onNodeWithContentDescription("Назад").performClick()
        app.tap("Франки"); app.shows("Баланс")
        dump("chf card")
    }

    @Test fun debts() {
        val a = newAccount("Наличные", "AMD", 10_000_000)
        val payees = koin<PayeeRepository>()
        val anna = db { payees.create("Аня") }
        val bob = db { payees.create("Боб") }
        val vika = db { payees.create("Вика") }
        val ops = koin<OperationRepository>()
        db {
            ops.create(OperationInput(LocalDate(2024, 3, 1), OperationDetails.Debt(a, 1_000_000, DebtDirection.GIVEN, anna), "на ремонт", emptySet()))
            ops.create(OperationInput(LocalDate(2024, 3, 2), OperationDetails.Debt(a, 200_000, DebtDirection.RECEIVED, bob), null, emptySet()))
            ops.create(OperationInput(LocalDate(2024, 3, 3), OperationDetails.Debt(a, 100_000, DebtDirection.GIVEN, vika), null, emptySet()))
            ops.create(OperationInput(LocalDate(2024, 3, 4), OperationDetails.Debt(a, 100_000, DebtDirection.RECEIVED, vika), null, emptySet()))
        }
        app.tap("Счета")
        dump("accounts")
        app.tap("Мне должны")
        dump("debts")
        app.tap("Боб")
        dump("bob")
        app.onNodeWithContentDescription("Добавить").performClick()
        app.tap("Переименовать")
        app.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("Борис")
        app.tap("Сохранить")
        app.shows("Борис")
        app.onNodeWithContentDescription("Добавить").performClick()
        app.tap("Удалить")
        dump("after delete")
    }

    @Test fun categories() {
        val tags = koin<TagRepository>()
        db { tags.create(TagInput("отпуск", false)) }
        db { koin<CategoryRepository>().create(CategoryInput(null, "Еда", CategoryKind.EXPENSE, false, null, null)) }
        app.tap("Ещё")
        dump("settings")
        app.tap("Категории и метки")
        app.onNodeWithContentDescription("Подкатегории Еда").performClick()
        app.tap("Подкатегория")
        app.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("Кафе")
        app.tap("Сохранить")
        app.shows("Кафе")
        dump("with sub")
        app.tap("Кафе")
        dump("edit sub")
        app.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("Кофейни")
        app.tap("Сохранить")
        app.shows("Кофейни")
        app.tap("Метки")
        app.tap("отпуск")
        app.tap("Скрыть")
        app.waitForIdle()
        println("DUMP tag archived=" + db { tags.observeTags().first() })
        app.tap("отпуск")
        app.tap("Удалить")
        app.waitForIdle()
        println("DUMP tags after delete=" + db { tags.observeTags().first() })
        dump("tags")
    }
}
