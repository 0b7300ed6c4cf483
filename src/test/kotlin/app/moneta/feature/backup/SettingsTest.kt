/*
 * Checks two settings on the Ещё tab, running MainActivity inside the Host rule chain. The
 * currency test picks USD, polls SettingsRepository until the choice is stored, and then checks
 * that the row no longer opens the picker. The theme test reads the status bar appearance through
 * WindowCompat before and after choosing the dark theme. It also reads the stored mode back
 * through a new FileThemePreference.
 */
package app.moneta.feature.backup

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.view.WindowCompat
import app.moneta.android.MainActivity
import app.moneta.feature.accounts.tap
import app.moneta.feature.accounts.until
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.repository.SettingsRepository
import app.moneta.feature.backup.settings.ThemeMode
import app.moneta.feature.backup.platform.BackupPlatform
import app.moneta.feature.backup.settings.FileThemePreference
import app.moneta.stubs.Host
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/** Settings from the Ещё tab: the main currency is set once, the theme is stored and applied. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * Host wraps the compose rule, so it is set up before the activity launches.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(Host()).around(app)

    /**
     * Returns null while no budget settings have been stored, because of the safe call on first().
     */
    private fun mainCurrency() = runBlocking {
        GlobalContext.get().get<SettingsRepository>().observeBudgetSettings().first()?.mainCurrency
    }

    @Test fun mainCurrencyIsSetOnceThenRefused() {
        app.tap("Ещё")
        app.onNodeWithText("Основная валюта").performScrollTo().performClick()
        // Substring matching, because the picker row shows more than the bare code.
        app.tap("USD", substring = true)
        app.onNodeWithText("Выбрать").performClick()
        // The write is asynchronous, so the test polls the repository instead of checking it right
        // away.
        app.until { mainCurrency() == CurrencyCode("USD") }

        // Searching the unmerged tree finds text that Compose merged into a parent row node.
        app.onNodeWithText("задаётся один раз", useUnmergedTree = true).assertExists()
        // The row no longer opens the picker: the currency stays.
        app.onNodeWithText("Основная валюта").performScrollTo().performClick()
        // EUR would be listed if the picker had opened, so its absence shows the click did
        // nothing.
        app.onNodeWithText("EUR", substring = true).assertDoesNotExist()
        assertEquals(CurrencyCode("USD"), mainCurrency())
    }

    @Test fun themeIsStoredAndApplied() {
        // The controller is created once. Its appearance flags are read both before and after the
        // theme change.
        val bars = WindowCompat.getInsetsController(app.activity.window, app.activity.window.decorView)
        // Before any choice, the status bar icons are set for a light background.
        assertTrue(bars.isAppearanceLightStatusBars)
        app.tap("Ещё")
        app.onNodeWithText("Тема").performScrollTo().performClick()
        app.onNodeWithText("Тёмная").performClick()
        // Waits up to 10 seconds for the lowercase label showing the chosen theme, which means the
        // choice reached the UI.
        app.waitUntil(10_000) { app.onAllNodes(hasText("тёмная")).fetchSemanticsNodes().isNotEmpty() }

        // Read back from its file by a fresh preference over the same platform.
        val stored = FileThemePreference(GlobalContext.get().get<BackupPlatform>())
        assertEquals(ThemeMode.Dark, runBlocking { stored.observe().first() })
        // Idling lets the recomposition that applies the theme run before the bar flags are read.
        app.waitForIdle()
        assertFalse(bars.isAppearanceLightStatusBars)
    }
}
