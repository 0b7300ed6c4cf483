@file:JvmName("SyncViewModelKt")

package app.moneta.feature.sync

import app.moneta.core.model.common.JoinLink

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Opens the Join form pre-filled from a received join link, after loading the servers.
 *
 * Ignored while already in a family. Any previous error is cleared.
 */
internal suspend fun applyJoinLink(
    link: JoinLink,
    inFamily: Boolean,
    state: MutableStateFlow<SyncUiState>,
    loadServers: suspend () -> Unit,
) {
    if (inFamily) return
    // loadServers finishes before the state update, so the Join form never opens ahead of the
    // server list.
    loadServers()
    state.update { it.copy(joinPrefill = link, form = SyncForm.Join, error = null) }
}
