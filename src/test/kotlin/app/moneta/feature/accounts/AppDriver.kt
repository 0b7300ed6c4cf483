package app.moneta.feature.accounts

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.account.AccountInput
import app.moneta.core.model.account.AccountType
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.repository.AccountRepository
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import org.junit.rules.ExternalResource
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin

/**
 * Stops the Koin graph a previous test's activity left started (its composition is not disposed
 * under Robolectric), so each test's MainActivity builds the graph on its own fresh database.
 */
class FreshKoin : ExternalResource() {
    override fun before() = stopKoin()

    override fun after() = stopKoin()
}

/** The app's own Koin graph, as started by MainActivity. */
inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

/** Runs a repository call from the test thread. */
fun <T> db(block: suspend () -> T): T = runBlocking { block() }

/** Waits until [text] shows, then taps its first node. */
fun AndroidComposeTestRule<*, *>.tap(text: String, substring: Boolean = false) {
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    onAllNodesWithText(text, substring).onFirst().performClick()
    waitForIdle()
}

/**
 * Waits until [condition] holds, letting the main looper run between checks (under Robolectric
 * waitUntil alone doesn't, so view-model work queued on Main would never go on).
 */
fun AndroidComposeTestRule<*, *>.until(condition: () -> Boolean) = waitUntil(10_000) { waitForIdle(); condition() }

/** Waits until [text] shows somewhere on screen. */
fun AndroidComposeTestRule<*, *>.shows(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun newAccount(name: String, currency: String, startMinor: Long, inBudget: Boolean = true): AccountId = db {
    koin<AccountRepository>().create(
        AccountInput(name, AccountType.CASH, CurrencyCode(currency), inBudget, false, startMinor, LocalDate(2024, 1, 1), null),
    )
}
