package app.moneta.feature.sync.ui

import app.moneta.feature.sync.CreateFamilyInput
import app.moneta.feature.sync.JoinInput
import app.moneta.feature.sync.SyncForm

/**
 * Every event the sync screens can raise, bundled so the screens take just this one value.
 * Every action carries a no-op default.
 */
class SyncActions(
    val onBack: () -> Unit = {},
    val onOpenForm: (SyncForm) -> Unit = {},
    val onCloseForm: () -> Unit = {},
    val onCreate: (CreateFamilyInput) -> Unit = {},
    val onJoin: (JoinInput) -> Unit = {},
    val onSync: () -> Unit = {},
    val onInvite: () -> Unit = {},
    val onDismissInvite: () -> Unit = {},
    val onRevoke: (String) -> Unit = {},
    val onLeave: () -> Unit = {},
    val onAcknowledgeRevoked: () -> Unit = {},
    val onErrorShown: () -> Unit = {},
)
