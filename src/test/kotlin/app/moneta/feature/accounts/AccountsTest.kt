/*
 * Drives the app through MainActivity under Robolectric against its real repositories. Data is
 * seeded through Koin, the Счета screens are driven with the shared tap, shows and until helpers,
 * and the checks cover both the screen and what the repositories store. Host wraps the activity
 * rule, so its setup comes first.
 */
package app.moneta.feature.accounts

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import app.moneta.android.MainActivity
import app.moneta.core.designsystem.format.*
import app.moneta.core.model.account.*
import app.moneta.core.model.money.*
import app.moneta.core.model.rate.*
import app.moneta.core.model.repository.*
import app.moneta.stubs.Host
import kotlinx.coroutines.flow.first
import kotlinx.datetime.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * Host is the outer rule, so its setup runs before the activity launches and its teardown
     * after the activity rule ends.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(Host()).around(app)

    private val amd = CurrencyCode("AMD")

    /**
     * Accounts in two currencies are summed in the main currency through the stored rate; one
     * with no rate is left out with a warning.
     */
    @Test fun listTotalsInMainCurrency() {
        // The main currency and the CHF rate are stored before any account; the rate is dated 1
        // January 2024, the same start date newAccount gives every account.
        db { koin<SettingsRepository>().setMainCurrency("AMD") }
        db {
            koin<ExchangeRateRepository>().upsert(
                ExchangeRateInput(LocalDate(2024, 1, 1), CurrencyCode("CHF"), amd, FixedDecimal.parse("450"), RateSource.MANUAL),
            )
        }
        newAccount("Наличные", "AMD", 10_000_000)
        newAccount("Франки", "CHF", 10_000, inBudget = false)
        newAccount("Тенге", "KZT", 500_000)
        app.tap("Счета")
        // 100 000 ֏ in budget, 100 CHF × 450 = 45 000 ֏ off budget, 145 000 ֏ in all; KZT has no rate.
        app.shows(formatAmount(Money(14_500_000, amd), AmountSign.Auto))
        // The off-budget group total: 10_000 CHF minor = 100 CHF × 450 = 45 000 ֏.
        app.onNodeWithText(formatAmount(Money(4_500_000, amd), AmountSign.Auto)).assertExists()
        app.onNodeWithText("Нет курса KZT — счёт не вошёл в итог").assertExists()
        // The main currency was set, so the notice about it being unset must not appear.
        app.onNodeWithText("Основная валюта не выбрана", substring = true).assertDoesNotExist()
    }

    /** Счета → + → Счёт, fill every field of the form, save: the account and its settings are stored. */
    @Test fun createsAccount() {
        app.tap("Счета")
        app.onNodeWithContentDescription("Добавить").performClick()
        app.tap("Счёт")
        app.shows("Новый счёт")
        // The name field is found by its placeholder, which is exposed as a content description.
        app.onNode(hasSetTextAction() and hasContentDescription("Например, Карта Ameria")).performTextInput("Зарплатная")
        app.tap("USD")
        app.tap("Не задан — по курсу ЦБ Армении")
        app.tap("IDBank")
        app.tap("Visa")
        // Typed with a space separator and a decimal comma; it is stored as 125_050 minor USD,
        // that is 1 250.50.
        app.onNode(hasSetTextAction() and hasContentDescription("0")).performTextInput("1 250,50")
        // Both switches are reached by index, budget first and then savings, and each is scrolled
        // into view before the click.
        app.onAllNodes(isToggleable())[0].performScrollTo().performClick() // out of the budget
        app.onAllNodes(isToggleable())[1].performScrollTo().performClick() // and out of savings
        app.tap("Сохранить")
        val repo = koin<AccountRepository>()
        // Saving is done once the form's title is gone; only then is the stored list read.
        app.until { app.onAllNodesWithText("Новый счёт").fetchSemanticsNodes().isEmpty() }
        app.shows("Зарплатная")
        val stored = db { repo.observeAccounts().first() }.single()
        // The type is never picked in the form, yet CARD is expected.
        assertEquals(AccountType.CARD, stored.type)
        assertEquals(Money(125_050, CurrencyCode("USD")), stored.startBalance)
        assertEquals(listOf(false, false), listOf(stored.inBudget, stored.countInSavings))
        assertEquals(Bank.IDBANK to PaymentSystem.VISA, stored.rateBank to stored.paymentSystem)
    }

    /** The card's edit menu hides the account, then deletes it after confirmation. */
    @Test fun cardArchivesAndDeletes() {
        val id = newAccount("Старая карта", "AMD", 0)
        val repo = koin<AccountRepository>()
        app.tap("Счета")
        app.tap("Старая карта")
        app.tap("Изменить")
        app.tapIcon("Ещё действия")
        app.tap("Скрыть счёт")
        // Hiding only sets archived; the account is still returned until the delete below.
        app.until { db { repo.observeAccount(id).first() }?.archived == true }
        app.tapIcon("Ещё действия")
        app.tap("Удалить счёт")
        app.tap("Удалить")
        // After confirmation the repository no longer returns the account, and the list falls back
        // to its empty state.
        app.until { db { repo.observeAccount(id).first() } == null }
        app.shows("Счетов пока нет")
        assertNull(db { repo.observeAccounts().first() }.firstOrNull())
    }
}
