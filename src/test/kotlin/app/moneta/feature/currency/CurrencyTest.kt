package app.moneta.feature.currency

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import app.moneta.android.MainActivity
import app.moneta.core.database.AndroidDatabasePlatform
import app.moneta.core.database.databaseModule
import app.moneta.core.model.account.AccountInput
import app.moneta.core.model.account.AccountType
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.FixedDecimal
import app.moneta.core.model.rate.Bank
import app.moneta.core.model.rate.ExchangeRate
import app.moneta.core.model.rate.RateSource
import app.moneta.core.model.repository.AccountRepository
import app.moneta.core.model.repository.BankRateRepository
import app.moneta.core.model.repository.ExchangeRateRepository
import app.moneta.core.rates.RatesCalendar
import app.moneta.stubs.Host
import kotlin.time.Clock
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.minus
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.dsl.koinApplication
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Rates, their history, the calculator and the start-up refresh: a user with a USD account at ACBA, from the app's start against the stubs server. */
@RunWith(RobolectricTestRunner::class)
class CurrencyTest {
    private val app = createAndroidComposeRule<MainActivity>()

    /** The account an earlier session left in the database, so the start-up refresh has a currency to track. */
    private val earlierSession = object : ExternalResource() {
        override fun before() {
            val koin = koinApplication { modules(databaseModule(AndroidDatabasePlatform(RuntimeEnvironment.getApplication()))) }.koin
            runBlocking {
                val accounts = koin.get<AccountRepository>()
                accounts.updateRateSettings(accounts.create(account("USD")), Bank.ACBA, null)
            }
            koin.close()
        }
    }

    @get:Rule val rules: RuleChain = RuleChain.outerRule(Host()).around(earlierSession).around(app)

    private val usd = CurrencyCode("USD")
    /** Network and database work on a shared, busy machine. */
    private val waitMs = 20_000L
    private val today get() = RatesCalendar.today(Clock.System)

    private inline fun <reified T : Any> koin(): T = GlobalContext.get().get()
    private fun <T> db(block: suspend () -> T): T = runBlocking { block() }
    private fun account(code: String) =
        AccountInput("Счёт $code", AccountType.CARD, CurrencyCode(code), true, false, 0, today, null)
    /** Waits for the database; idling lets the app's main-thread coroutines (view models) go on meanwhile. */
    private fun stored(condition: () -> Boolean) = app.waitUntil(waitMs) { app.waitForIdle(); condition() }
    private fun usdToday(): ExchangeRate? = db { koin<ExchangeRateRepository>().observeRates(usd, RatesCalendar.AMD, today, today).first().firstOrNull() }

    private fun shows(text: String, substring: Boolean = false) =
        app.waitUntil(waitMs) { app.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(text: String, substring: Boolean = false) {
        shows(text, substring)
        app.onAllNodesWithText(text, substring).onFirst().performClick()
        app.waitForIdle()
    }
    /** A node whose text, without separators, is exactly [digits] (amounts group thousands). */
    private fun hasDigits(digits: String) = SemanticsMatcher("digits $digits") { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.any { it.text.filter(Char::isDigit) == digits } == true
    }

    private fun openRates() {
        app.onNode(hasText("Ещё") and isSelectable()).performClick()
        tap("Курсы валют")
    }

    /** The start-up tick fills the rate store from the central bank and, quietly, the bank's snapshot. */
    @Test fun startUpFillsRateStore() {
        stored { db { koin<ExchangeRateRepository>().observeRateOnOrBefore(usd, RatesCalendar.AMD, today).first() } != null }
        val rate = db { koin<ExchangeRateRepository>().observeRateOnOrBefore(usd, RatesCalendar.AMD, today).first() }!!
        assertEquals(RateSource.CBA to FixedDecimal.parse("387.45"), rate.source to rate.rate)
        stored { db { koin<BankRateRepository>().latestSnapshotDate(Bank.ACBA, today.minus(DatePeriod(days = 1)), today) } != null }
    }

    /** A currency tracked after start has no rate until «Обновить» brings the central bank's one. */
    @Test fun refreshShowsCentralBankRate() {
        openRates()
        // USD's rate is in: the start-up tick has read the tracked set, so EUR joins it after that.
        shows("387,45", substring = true)
        db { koin<AccountRepository>().create(account("EUR")) }
        shows("EUR")
        app.onAllNodesWithText("452,10", substring = true).fetchSemanticsNodes().let { assertEquals(0, it.size) }
        tap("Обновить")
        shows("452,10", substring = true)
    }

    /** A manual rate set for today in the history, then cleared back to the official one. */
    @Test fun manualRateSetThenCleared() {
        openRates()
        shows("387,45", substring = true)
        tap("USD")
        tap("Задать курс")
        app.onNode(hasSetTextAction()).performTextReplacement("400,5")
        tap("Сохранить")
        shows("изменён вручную")
        assertEquals(RateSource.MANUAL to FixedDecimal.parse("400.5"), usdToday()!!.let { it.source to it.rate })
        tap("изменён вручную")
        tap("Вернуть официальный курс")
        stored { usdToday()?.source == RateSource.CBA }
        assertEquals(FixedDecimal.parse("387.45"), usdToday()!!.rate)
        app.waitUntil(waitMs) { app.onAllNodesWithText("изменён вручную").fetchSemanticsNodes().isEmpty() }
    }

    /**
     * The calculator: 1 250 × 4 + 75,5 USD shown grouped, in drams at the central bank's rate, then
     * at ACBA's card selling rate.
     */
    @Test fun calculatorConvertsAtCentralBankAndBankRates() {
        openRates()
        shows("387,45", substring = true)
        tap("Калькулятор")
        "1250×4+75,5".forEach { app.onNode(hasText(it.toString()) and hasClickAction()).performClick() }
        shows("1\u2009\u2060250 × 4 + 75,5 =")
        shows("5\u2006075,50")
        app.waitUntil(waitMs) { app.onAllNodes(hasDigits("1966502")).fetchSemanticsNodes().isNotEmpty() }
        tap("ЦБ Армении")
        tap("ACBA")
        app.waitUntil(waitMs) { app.onAllNodes(hasDigits("1987058")).fetchSemanticsNodes().isNotEmpty() }
    }
}
