/*
 * Merges the sync engine's status and family flows with local UI flags into one screen state, and
 * runs user actions against the engine one at a time. All local flags live in a single
 * MutableStateFlow that every action changes through update, and state recomputes the screen part
 * through screenState whenever any source emits. Each action goes through run, which marks the
 * state busy, launches the engine call, and then either clears busy (and the form, if asked) or
 * stores an error text. Join links from the optional inbox are collected from creation on and
 * handed to applyJoinLink.
 */
package app.moneta.feature.sync

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.moneta.core.model.common.DefaultServerAddress
import app.moneta.core.model.common.JoinLinkInbox
import app.moneta.sync.client.engine.SyncEngine
import app.moneta.sync.client.engine.SyncStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SyncViewModel(
    private val engine: SyncEngine,
    private val defaultAddress: DefaultServerAddress,
    private val joinLinks: JoinLinkInbox? = null,
) : ViewModel() {
    /**
     * Holds the form, busy flag, error, invite and server addresses; the engine-derived screen
     * field is overwritten by state on every combine.
     */
    private val local = MutableStateFlow(SyncUiState())

    /** The combined screen state, derived from the engine's flows and local UI flags. */
    val state: StateFlow<SyncUiState> =
        combine(engine.status, engine.family, local) { status, family, local ->
            local.copy(screen = screenState(status, family))
        }.stateIn(viewModelScope, SharingStarted.Eagerly, SyncUiState())

    init {
        // Pending join links are collected from creation on; each one is consumed
        // before it is applied.
        joinLinks?.let { inbox ->
            viewModelScope.launch {
                inbox.pending.filterNotNull().collect { link ->
                    inbox.consume()
                    // Any failure while asking the engine about membership counts as not being in
                    // a family, so the link is still applied and the collector keeps running.
                    val inFamily = try {
                        engine.isActive()
                    } catch (e: Throwable) {
                        false
                    }
                    // loadServers is passed as a callback so applyJoinLink can refresh the saved
                    // and built-in addresses itself.
                    applyJoinLink(link, inFamily, local, ::loadServers)
                }
            }
        }
    }

    private suspend fun loadServers() {
        // A failing lookup leaves savedServerUrl null instead of ending the coroutine; the
        // built-in address is read fresh on each call.
        val url = try {
            engine.serverUrl()
        } catch (e: Throwable) {
            null
        }
        val default = defaultAddress.get()
        local.update { it.copy(savedServerUrl = url, builtInServerUrl = default) }
    }

    /** Loads the server addresses and, while connected, refreshes the family. */
    fun onOpen() {
        viewModelScope.launch {
            loadServers()
            // Reconcile an active session's family while this surface is open.
            if (engine.status.value is SyncStatus.Connected) {
                // The connected check is a snapshot taken after the addresses load; a later
                // connection does not trigger a refresh here.
                try {
                    engine.refreshFamily()
                } catch (e: CancellationException) {
                    // Cancellation is passed on so the coroutine stops when the view model is
                    // cleared.
                    throw e
                } catch (e: Exception) {
                    // Best-effort reconciliation; failures are ignored.
                }
            }
        }
    }

    fun openForm(form: SyncForm) {
        // Opening a form clears any previous error.
        local.update { it.copy(form = form, error = null) }
    }

    fun closeForm() {
        // A submission in flight keeps the form open.
        local.update { if (it.busy) it else it.copy(form = null, error = null) }
    }

    fun clearError() {
        local.update { it.copy(error = null) }
    }

    fun dismissInvite() {
        local.update { it.copy(invite = null) }
    }

    /**
    * Creates a family on the given server with the trimmed family, member and device names.
    */
    fun createFamily(input: CreateFamilyInput) {
        // With closeForm set, the form closes only after the engine call succeeds; on failure it
        // stays open showing the error.
        run(SyncAction.Create, closeForm = true) {
            engine.createFamily(
                serverUrl = input.server,
                bootstrapSecret = input.secret,
                familyName = input.familyName.trim(),
                memberName = input.memberName.trim(),
                deviceName = input.deviceName.trim(),
            )
        }
    }

    /**
    * Joins a family with the normalized invite code and the trimmed member and device names.
    */
    fun join(input: JoinInput) {
        run(SyncAction.Join, closeForm = true) {
            engine.join(
                serverUrl = input.server,
                inviteCode = normalizeInviteCode(input.code),
                memberName = input.memberName.trim(),
                deviceName = input.deviceName.trim(),
            )
        }
    }

    fun sync() {
        run(SyncAction.Sync) { engine.sync() }
    }

    fun createInvite() {
        run(SyncAction.Invite) {
            val invite = engine.createInvite()
            // The server is passed to inviteLink only when serverFieldExpanded accepts it against
            // the built-in address, otherwise null; if serverUrl throws, the created invite is not
            // shown and run stores an error instead.
            val server = engine.serverUrl()
                ?.takeIf { serverFieldExpanded(it, defaultAddress.get()) }
            local.update {
                it.copy(
                    invite = InviteUi(
                        code = invite.code,
                        expiresAt = invite.expiresAt,
                        link = inviteLink(server, invite.code, defaultAddress.get()),
                    ),
                )
            }
        }
    }

    fun revoke(deviceId: String) {
        run(SyncAction.Revoke) { engine.revokeDevice(deviceId) }
    }

    fun leave() {
        run(SyncAction.Leave) {
            engine.leave()
        }
    }

    /**
    * Acknowledges a revocation notice by disconnecting this device.
    */
    fun acknowledgeRevoked() {
        // Errors from disconnecting are worded as a Refresh action.
        run(SyncAction.Refresh) { engine.disconnect() }
    }

    private fun run(
        action: SyncAction,
        closeForm: Boolean = false,
        block: suspend () -> Unit,
    ) {
        // A second action while one is running is dropped without any error, so a double tap on
        // sync starts only one sync.
        if (local.value.busy) return
        // Busy is set before launching so the guard above already sees it for any call that
        // arrives before the coroutine starts.
        local.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                block()
                local.update {
                    if (closeForm) {
                        it.copy(busy = false, form = null)
                    } else {
                        it.copy(busy = false)
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown rather than turned into an error message.
                throw e
            } catch (e: Exception) {
                local.update {
                    // The text depends on both the exception and the action, so the same failure
                    // can read differently for Join and Sync.
                    it.copy(busy = false, error = syncErrorText(e, action))
                }
            }
        }
    }
}
