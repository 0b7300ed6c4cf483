package app.moneta.feature.categories

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import app.moneta.android.MainActivity
import app.moneta.feature.accounts.FreshKoin
import app.moneta.feature.accounts.shows
import app.moneta.feature.accounts.tap
import app.moneta.stubs.Host
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScratchT3Test {
    val app = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(Host()).around(FreshKoin()).around(app)

    @Test fun newTagDialog() {
        app.tap("Ещё")
        app.tap("Категории и метки")
        app.shows("Расходы")
        app.onNodeWithContentDescription("Добавить").performClick()
        app.shows("Метка")
        app.mainClock.autoAdvance = false
        app.onAllNodesWithText("Метка").onFirst().performClick()
        repeat(5) { app.mainClock.advanceTimeByFrame() }
        println("DEBUG\n" + app.onAllNodes(isRoot()).printToString())
    }
}
