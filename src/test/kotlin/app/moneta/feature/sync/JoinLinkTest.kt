/*
 * Runs the app's deep-link join from start to end. An owner `Device`, with its own database and
 * token files, creates a family on the stubs' sync server and an invite, and records one expense.
 * `MainActivity` is then launched with a VIEW intent that carries the server and the code. The
 * test checks that the join dialog shows both values, fills in the name and confirms the
 * replacement. After the first sync cycle it expects only the family's operation, first in the app
 * and then on the owner.
 */
package app.moneta.feature.sync

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import app.moneta.android.MainActivity
import app.moneta.core.model.repository.OperationRepository
import app.moneta.stubs.Host
import app.moneta.sync.client.engine.SyncEngine
import app.moneta.sync.client.engine.SyncStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The join link: the app opened by `moneta://join?server=…&code=…` joins with the form it fills,
 * and its own operations give way to the family's.
 */
@RunWith(RobolectricTestRunner::class)
class JoinLinkTest {
    /**
     * This rule launches no activity, so the test can start `MainActivity` itself with the join
     * intent through `ActivityScenario`.
     */
    val compose = createEmptyComposeRule()

    /**
     * `Host` is the outer rule, so its `before` runs before anything of the app. That step stops
     * the previous Koin, registers the keystore and sets `moneta.stubs`.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(Host()).around(compose)

    @Test fun joinLinkFillsTheFormAndJoins() {
        val owner = Device("owner")
        spend(owner.accounts, owner.operations, "Семейная")
        val code = runBlocking {
            owner.engine.createFamily(Host.stubs.url, "family-secret", "Семья", "Анна", "Телефон")
            owner.engine.createInvite().code
        }
        // The server URL is encoded because its `:` and `/` characters must reach the app as a
        // single `server` query value.
        val link = Uri.parse("moneta://join?server=${Uri.encode(Host.stubs.url)}&code=$code")
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, link).setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)).use {
            // Waits up to 10 s for a node with the join title inside a dialog, which shows that
            // the link was handled.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Вступить по коду") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
            // The app's own operation, written once the app has started.
            val mine = GlobalContext.get().get<OperationRepository>()
            // This runs only after the app has started, because `GlobalContext` holds the app's
            // Koin from then on. The bare `get()` resolves an `AccountRepository` from the
            // parameter type of `spend`.
            spend(GlobalContext.get().get(), mine, "Своя")
            compose.onNode(hasText(formatInviteCode(code)) and hasAnyAncestor(isDialog())).assertExists()
            compose.onNode(hasText(Host.stubs.url) and hasAnyAncestor(isDialog())).assertExists()
            compose.onNodeWithContentDescription("Ваше имя").performTextInput("Борис")
            compose.onNodeWithText("Вступить").performClick()
            // This confirmation replaces the app's own data, which is why "Своя" disappears below.
            compose.onNodeWithText("Заменить и вступить").performClick()
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Вы — участник семьи")).fetchSemanticsNodes().isNotEmpty() }
            // The first cycle, pull and push, has ended.
            val status = GlobalContext.get().get<SyncEngine>().status
            // `waitForIdle` lets Compose settle on each poll. A `Connected` status with `running`
            // false and a non-null `lastSyncAt` means that one cycle has finished.
            compose.waitUntil(10_000) { compose.waitForIdle(); (status.value as? SyncStatus.Connected)?.let { !it.running && it.lastSyncAt != null } == true }
            assertEquals(listOf("Семейная"), comments(mine))
        }
        // The owner pulls after the app's first push. Seeing only "Семейная" shows that the app's
        // discarded operation never reached the family.
        runBlocking { owner.engine.sync() }
        assertEquals(listOf("Семейная"), comments(owner.operations))
    }
}
