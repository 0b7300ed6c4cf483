/*
 * Runs the whole family flow through the app's UI against the stubs' sync server. Device A, the
 * app, records an expense and creates a family through the form. A reads the invite code from the
 * dialog. Device B, built in-process, joins with that code, edits the operation and pushes the
 * edit. A pulls the edit with "sync now". A then revokes B from the device list, and B's own sync
 * ends in `Revoked`.
 */
package app.moneta.feature.sync

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.moneta.android.MainActivity
import app.moneta.feature.accounts.shows
import app.moneta.feature.accounts.tap
import app.moneta.feature.accounts.until
import app.moneta.core.model.operation.OperationInput
import app.moneta.core.model.repository.OperationRepository
import app.moneta.stubs.Host
import app.moneta.sync.client.engine.SyncStatus
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/** Family sync between the app (device A) and a second device against the stubs' sync server. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    /**
     * Unlike an empty compose rule, this one launches `MainActivity`, which happens after `Host`
     * has prepared the process through the chain below.
     */
    val app = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(Host()).around(app)

    /**
     * The first access to `Host.stubs` starts the server on a free port. The resulting URL is what
     * the user types in the form.
     */
    private val server = Host.stubs.url

    /**
     * Form fields are located by a content description equal to their placeholder text.
     */
    private fun field(placeholder: String): SemanticsNodeInteraction = app.onNodeWithContentDescription(placeholder)

    @Test fun familySharesEditsAndRefusesARevokedDevice() {
        val koin = GlobalContext.get()
        val mine = koin.get<OperationRepository>()
        // The id of the created operation is kept because B later looks up the same record by this
        // id.
        val id = spend(koin.get(), mine, "Кофе")

        // Device A creates the family on the server the user types.
        app.tap("Ещё")
        app.onNodeWithText("Синхронизация").performScrollTo().performClick()
        app.onNodeWithText("Создать семью").performClick()
        // This choice shows the address field, so the stubs' URL can be typed instead of using a
        // preset.
        app.onNodeWithText("Другой сервер").performClick()
        field("Адрес сервера, https://…").performTextInput(server)
        field("Секрет сервера").performTextInput("family-secret")
        field("Название семьи").performTextInput("Семья")
        field("Ваше имя").performTextInput("Анна")
        app.onNodeWithText("Создать").performClick()
        // The form closes once the family is created and the first sync is done.
        app.waitUntil(10_000) { app.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
        app.onNodeWithText("Вы — владелец семьи").assertExists()

        app.onNodeWithContentDescription("Ещё действия").performClick()
        app.onNodeWithText("Пригласить").performClick()
        app.shows("Пригласить в семью", substring = true)
        // Finds the code among all dialog texts as the only one shaped `XXXX-XXXX`, built from
        // capital letters and digits.
        val code = app.onAllNodes(hasAnyAncestor(isDialog())).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            .map { it.text }.first { it.matches(Regex("[A-Z0-9]{4}-[A-Z0-9]{4}")) }
        app.onNodeWithText("Готово").performClick()

        // Device B joins with the invite and receives the operation.
        val b = Device("b")
        // The dialog shows the formatted code, and `normalizeInviteCode` turns it back into the
        // form `join` takes.
        runBlocking { b.engine.join(server, normalizeInviteCode(code), "Борис", "Планшет") }
        assertEquals(listOf("Кофе"), comments(b.operations))

        // B's edit reaches A with A's "sync now".
        runBlocking {
            // `!!` relies on B's join having pulled the operation. Only the comment changes; date,
            // details and tags are kept.
            val input = b.operations.observeOperation(id).first()!!.let { OperationInput(it.date, it.details, "Кофе с молоком", it.tagIds) }
            b.operations.update(id, input)
            b.engine.sync()
        }
        // A has no background trigger here, so A's sync button is pressed to pull B's pushed edit.
        app.onNodeWithText("Синхронизировать").performClick()
        app.until { comments(mine) == listOf("Кофе с молоком") }

        // A revokes B (the device list is fetched when the screen opens); B is refused.
        app.onNodeWithContentDescription("Назад").performClick()
        app.onNodeWithText("Синхронизация").performScrollTo().performClick()
        app.shows("Планшет", substring = true)
        app.onNodeWithText("Отозвать").performClick()
        // The second "Отозвать", inside the dialog, confirms the revocation started by the row's
        // button.
        app.onNode(hasText("Отозвать") and hasAnyAncestor(isDialog())).performClick()
        // B syncs on every poll until the server refuses its token as revoked and the engine's
        // status becomes `Revoked`.
        app.until { runBlocking { b.engine.sync() }; b.engine.status.value == SyncStatus.Revoked }
    }
}
