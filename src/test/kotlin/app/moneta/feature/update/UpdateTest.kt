package app.moneta.feature.update

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.moneta.android.MainActivity
import app.moneta.feature.sync.FreshKoin
import app.moneta.stubs.Host
import app.moneta.sync.client.engine.SyncEngine
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/**
 * J22 against the feed next to the sync server. The manifest check's sha256 pattern is a hidden
 * string of the first commit, so the stubs' manifest is refused and the check ends as BadManifest.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    val app = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(Host()).around(FreshKoin()).around(app)

    @Test fun checkAgainstTheFeedEndsAtTheManifestCheck() {
        runBlocking {
            GlobalContext.get().get<SyncEngine>().createFamily(Host.stubs.url, "family-secret", "Семья", "Анна", "Телефон")
        }
        app.onNodeWithText("Ещё").performClick()
        val row = app.onNodeWithText("Версия 0.2.1").performScrollTo()
        // A tap while the start-up check still runs is ignored, so tap until the check answers.
        app.waitUntil(10_000) {
            row.performClick()
            app.waitForIdle()
            app.onAllNodes(hasText("Сервер обновлений недоступен")).fetchSemanticsNodes().isNotEmpty()
        }
        val controller = GlobalContext.get().get<Any>(Class.forName("app.moneta.feature.update.UpdateController").kotlin)
        val state = (controller.javaClass.getMethod("getState").invoke(controller) as StateFlow<*>).value
        assertEquals(UpdateState.CheckFailed(UpdateFailure.BadManifest), state)
    }
}
