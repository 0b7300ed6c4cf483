package app.moneta.feature.accounts

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.*
import app.moneta.core.model.account.*
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.repository.AccountRepository
import app.moneta.core.model.common.AuthorId
import app.moneta.core.model.common.RecordMeta
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import org.koin.core.context.GlobalContext

/** The app's own Koin graph, as started by MainActivity. */
inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

/** Runs a repository call from the test thread. */
fun <T> db(block: suspend () -> T): T = runBlocking { block() }

/** Waits until [text] shows, then taps its first node. */
fun AndroidComposeTestRule<*, *>.tap(text: String, substring: Boolean = false) {
    shows(text, substring)
    onAllNodesWithText(text, substring).onFirst().performClick()
}

/** Waits until the icon described as [description] shows (a screen may still be loading), then taps it. */
fun AndroidComposeTestRule<*, *>.tapIcon(description: String) {
    waitUntil(10_000) { onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithContentDescription(description).performClick()
}

/**
 * Waits until [condition] holds, letting the main looper run between checks (under Robolectric
 * waitUntil alone doesn't, so view-model work queued on Main would never go on).
 */
fun AndroidComposeTestRule<*, *>.until(condition: () -> Boolean) = waitUntil(10_000) { waitForIdle(); condition() }

/** Waits until [text] shows somewhere on screen. */
fun AndroidComposeTestRule<*, *>.shows(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Record metadata for domain objects built by hand. */
val meta = RecordMeta(Instant.fromEpochMilliseconds(0), Instant.fromEpochMilliseconds(0), null, AuthorId(Uuid.random()))

fun newAccount(name: String, currency: String, startMinor: Long, inBudget: Boolean = true): AccountId = db {
    koin<AccountRepository>().create(
        AccountInput(name, AccountType.CASH, CurrencyCode(currency), inBudget, false, startMinor, LocalDate(2024, 1, 1), null),
    )
}
