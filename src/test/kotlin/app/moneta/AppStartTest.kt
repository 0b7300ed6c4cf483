package app.moneta

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import app.moneta.android.MainActivity
import app.moneta.stubs.Host
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    val app = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(Host()).around(app)

    @Test fun startsOnOperations() {
        app.waitForIdle()
        val texts = app.onAllNodesWithText("", substring = true).fetchSemanticsNodes().map { it.config.toString() }
        println(texts.joinToString("\n"))
        app.onNodeWithText("Операции").assertExists()
    }

    @Test fun secondStart() {
        app.onNodeWithText("Счета").assertExists()
    }
}
