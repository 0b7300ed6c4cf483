package app.moneta.feature.update

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.moneta.android.MainActivity
import app.moneta.feature.accounts.tap
import app.moneta.stubs.Host
import app.moneta.sync.client.engine.SyncEngine
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/**
 * The update check against the feed next to the sync server. The manifest check's sha256 pattern
 * is an empty regex, so the stubs' manifest is refused and the check ends as BadManifest.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    val app = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(Host()).around(app)

    @Test fun checkAgainstTheFeedEndsAtTheManifestCheck() {
        runBlocking {
            GlobalContext.get().get<SyncEngine>().createFamily(Host.stubs.url, "family-secret", "Семья", "Анна", "Телефон")
        }
        app.tap("Ещё")
        val row = app.onNodeWithText("Версия 0.2.1").performScrollTo()
        val controller = GlobalContext.get().get<UpdateController>()
        // A tap while the start-up check still runs is ignored, so tap again whenever it is idle.
        app.waitUntil(10_000) {
            if (controller.state.value == UpdateState.Idle) row.performClick()
            app.waitForIdle()
            controller.state.value is UpdateState.CheckFailed
        }
        assertEquals(UpdateState.CheckFailed(UpdateFailure.BadManifest), controller.state.value)
        app.onNodeWithText("Сервер обновлений недоступен").assertExists()
    }
}
