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
import app.moneta.stubs.Host
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J21's join link: the app opened by `moneta://join?server=…&code=…` joins with the form it fills. */
@RunWith(RobolectricTestRunner::class)
class JoinLinkTest {
    val compose = createEmptyComposeRule()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(Host()).around(compose)

    @Test fun joinLinkFillsTheFormAndJoins() {
        val owner = Device("owner")
        val code = runBlocking {
            owner.engine.createFamily(Host.stubs.url, "family-secret", "Семья", "Анна", "Телефон")
            owner.engine.createInvite().code
        }
        val link = Uri.parse("moneta://join?server=${Uri.encode(Host.stubs.url)}&code=$code")
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, link).setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)).use {
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Вступить по коду") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasText(formatInviteCode(code)) and hasAnyAncestor(isDialog())).assertExists()
            compose.onNode(hasText(Host.stubs.url) and hasAnyAncestor(isDialog())).assertExists()
            compose.onNodeWithContentDescription("Ваше имя").performTextInput("Борис")
            compose.onNodeWithText("Вступить").performClick()
            compose.onNodeWithText("Заменить и вступить").performClick()
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Вы — участник семьи")).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
