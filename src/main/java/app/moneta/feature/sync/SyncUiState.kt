package app.moneta.feature.sync

import app.moneta.core.model.common.JoinLink

/**
 * Defaults describe the first render: not connected, idle, no form, error or invite. A null URL
 * field means none saved or none bundled, respectively.
 */
data class SyncUiState(
    val screen: SyncScreenState = SyncScreenState.NotConnected,
    /** The saved sync-server URL, or `null`. */
    val savedServerUrl: String? = null,
    /** The URL of the sync server bundled into this build, or `null` when the build ships none. */
    val builtInServerUrl: String? = null,
    /** The join link pre-filling the Join form. */
    val joinPrefill: JoinLink? = null,
    /** The create/join form currently open on the not-in-family screen, or `null`. */
    val form: SyncForm? = null,
    /** True while a server call is in flight. */
    val busy: Boolean = false,
    /** The last per-screen error to show, or `null`. */
    val error: String? = null,
    /** The latest invite result, or `null`. */
    val invite: InviteUi? = null,
)
