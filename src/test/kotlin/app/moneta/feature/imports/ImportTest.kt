/*
 * Runs the import from the «Ещё» tab against the stubs server in three steps: a token that is
 * rejected, an import with one recurring rule picked, and a second run that reuses the saved
 * token. Record counts are read through the Koin repositories before and after the import. Their
 * differences must equal the numbers the completion summary shows on each row. The shows and tap
 * helpers wait up to 20 seconds for a text, because the import screens change only after calls to
 * the server.
 */
package app.moneta.feature.imports

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import app.moneta.android.MainActivity
import app.moneta.core.model.repository.AccountRepository
import app.moneta.core.model.repository.CategoryRepository
import app.moneta.core.model.repository.OperationRepository
import app.moneta.core.model.repository.RecurringOperationRepository
import app.moneta.imports.zenmoney.ZenmoneyTokenStore
import app.moneta.stubs.Host
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/** Import through the real modules against the stubs server's import service (stubs/data/zenmoney.json). */
@RunWith(RobolectricTestRunner::class)
class ImportTest {
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(Host()).around(app)

    /**
     * Resolves from the app's running Koin, so the test reads the same repositories the screens
     * write to.
     */
    private inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    private fun shows(text: String, substring: Boolean = false) =
        app.waitUntil(20_000) { app.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(text: String) {
        shows(text)
        // Several nodes can carry the text; the first one is clicked, then the test waits for the
        // UI to go idle.
        app.onAllNodesWithText(text).onFirst().performClick()
        app.waitForIdle()
    }

    /** Accounts, categories, operations and rules in the database. */
    private fun counts() = runBlocking {
        // The order matters: summaryCount is mapped over the row titles in this same order, and
        // the two lists are compared item by item.
        listOf(
            koin<AccountRepository>().observeAccounts().first().size,
            koin<CategoryRepository>().observeCategories().first().size,
            koin<OperationRepository>().observeOperations().first().size,
            koin<RecurringOperationRepository>().observeRecurringOperations().first().size,
        )
    }

    /** The «новых» count the summary shows on [title]'s row: the next all-digit text after the title, below the status. */
    private fun summaryCount(title: String): Int {
        // Gathers every text in the unmerged tree in screen order and drops everything before the
        // completion status, so the same title higher on the screen cannot match.
        val texts = app.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString { t -> t.text } }
            .dropWhile { it != "Импорт завершён" }
        // If the title is missing, indexOf gives −1 and the search starts right after the status.
        // Whitespace is allowed, so a grouped number such as "1 234" is accepted and read as 1234.
        return texts.drop(texts.indexOf(title) + 1).first { it.isNotEmpty() && it.all { c -> c.isDigit() || c.isWhitespace() } }
            .filter(Char::isDigit).toInt()
    }

    @Test fun wrongTokenThenImportWithOneRuleThenSavedTokenReused() {
        app.onNode(hasText("Ещё") and isSelectable()).performClick()
        tap("Импорт из Дзен-мани")
        val field = app.onNodeWithContentDescription("Токен доступа")
        field.performTextInput("wrong-token")
        tap("Начать импорт")
        shows("Дзен-мани не принял токен", substring = true)

        // Taken after the rejected attempt, so the difference counts only the successful import.
        val before = counts()
        field.performTextClearance()
        field.performTextInput("stub-zenmoney-token")
        tap("Начать импорт")
        // The diff holds one monthly rule (rent): pick it.
        tap("Аренда")
        tap("Перенести 1")
        shows("Импорт завершён")

        // The token that worked is now held by the token store.
        assertEquals("stub-zenmoney-token", runBlocking { koin<ZenmoneyTokenStore>().read() }?.value)
        val added = counts().zip(before) { after, was -> after - was }
        assertEquals(
            listOf("Счета", "Категории", "Операции", "Регулярные операции").map(::summaryCount),
            added,
        )
        // Only one recurring rule was chosen, so exactly one is added.
        assertEquals(1, added[3])
        // The stub data adds at least one record of each kind.
        assertTrue(added.all { it > 0 })
        val names = runBlocking { koin<AccountRepository>().observeAccounts().first().map { it.name } }
        assertTrue(names.containsAll(listOf("Наличные", "Карта USD")))

        // Next time the saved token is reused with the field left empty, and the rule shows as imported.
        tap("Готово")
        tap("Импорт из Дзен-мани")
        // The token field is left empty, and the import starts with the stored token.
        tap("Начать импорт")
        shows("уже перенесено")
    }
}
