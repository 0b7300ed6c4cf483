/*
 * Provokes two refusals from the stubs' sync server: `createFamily` with a secret that is not the
 * bootstrap secret, and `join` with a code that another device has already used. Each refusal
 * surfaces as a `SyncApiException`, and `syncErrorText` renders it per action.
 */
package app.moneta.feature.sync

import app.moneta.stubs.Host
import app.moneta.sync.client.api.SyncApiException
import app.moneta.sync.client.engine.SyncStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The server's refusals reach the engine as API errors and leave the device outside the family. */
@RunWith(RobolectricTestRunner::class)
class SyncRefusalsTest {
    @get:Rule val host = Host()

    /**
     * `assertThrows` takes a plain lambda, so each suspending call inside it gets its own nested
     * `runBlocking`.
     */
    @Test fun wrongSecretAndUsedInviteAreRefused() = runBlocking {
        val server = Host.stubs.url
        val stranger = Device("stranger")
        val wrongSecret = assertThrows(SyncApiException::class.java) {
            runBlocking { stranger.engine.createFamily(server, "guess", "Семья", "Анна", "Телефон") }
        }
        assertEquals("Неверный секрет сервера", syncErrorText(wrongSecret, SyncAction.Create))

        val owner = Device("owner")
        owner.engine.createFamily(server, "family-secret", "Семья", "Анна", "Телефон")
        val code = owner.engine.createInvite().code
        // This first join consumes the one-use code, so the stranger's later attempt with the same
        // code fails.
        Device("first").engine.join(server, code, "Борис", "Планшет")
        val reused = assertThrows(SyncApiException::class.java) {
            runBlocking { stranger.engine.join(server, code, "Вера", "Ноутбук") }
        }
        assertEquals("Код недействителен или истёк", syncErrorText(reused, SyncAction.Join))
        assertEquals(SyncStatus.NotConnected, stranger.engine.status.value)
    }
}
