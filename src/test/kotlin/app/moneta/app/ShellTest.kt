/*
 * Robolectric Compose tests of MainActivity's bottom-tab shell. The tests check the starting tab,
 * that the editor opened by the FAB hides the bar, that each tab keeps its own back stack, and how
 * back and reselect behave. Every tab lookup goes through tab(), which waits for the bar before
 * returning the node.
 */
package app.moneta.app

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.moneta.android.MainActivity
import app.moneta.stubs.Host
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private val app = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain makes Host the outer rule, so its setup runs before the compose rule launches
     * MainActivity and its teardown runs after.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(Host()).around(app)

    /**
     * Requiring a selectable node makes this match the tab itself, not some other text with the
     * same label.
     */
    private fun tab(label: String) = (hasText(label) and isSelectable()).let { tab ->
        // The shell shows once the stored theme is read.
        app.waitUntil(timeoutMillis = 10_000) { app.onAllNodes(tab).fetchSemanticsNodes().isNotEmpty() }
        app.onNode(tab)
    }

    @Test fun startsOnOperationsWithFabOpeningTheEditorWithoutBar() {
        tab("Операции").assertIsSelected()
        app.onNodeWithContentDescription("Новая операция").performClick()
        app.waitForIdle()
        // The bar is gone while the editor is open, so no selectable "Счета" node is left.
        app.onNode(hasText("Счета") and isSelectable()).assertDoesNotExist()
    }

    @Test fun eachTabKeepsItsStackAndReselectPopsToRoot() {
        tab("Ещё").performClick()
        app.onNodeWithText("Категории и метки").performClick()
        // The "Ещё" tab now shows the pushed screen instead of its root.
        app.onNodeWithText("Основная валюта").assertDoesNotExist()
        tab("Счета").performClick()
        tab("Ещё").performClick()
        // Coming back from another tab restores the pushed screen, so the stack was kept.
        app.onNodeWithText("Основная валюта").assertDoesNotExist()
        tab("Ещё").performClick()
        // Selecting the tab that is already selected pops its stack back to the root.
        app.onNodeWithText("Основная валюта").assertExists()
    }

    @Test fun backAtTabRootGoesToFirstTab() {
        tab("Бюджет").performClick()
        app.waitForIdle()
        // At the root of a tab other than the first, back selects the first tab.
        androidx.test.espresso.Espresso.pressBack()
        tab("Операции").assertIsSelected()
    }
}
