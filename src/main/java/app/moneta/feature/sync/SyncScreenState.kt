package app.moneta.feature.sync

/** Состояние экрана синхронизации. */
sealed interface SyncScreenState {
    /** Синхронизация не подключена. */
    data object NotConnected : SyncScreenState

    /**
     * An object with no fields, distinct from NotConnected.
     */
    data object Outdated : SyncScreenState

    /**
     * Also field-free; family and member data exist only in Connected.
     */
    data object Revoked : SyncScreenState

    /**
     * Подключено. [members] — участники и их устройства.
     */
    data class Connected(
        val familyName: String?,
        val isOwner: Boolean,
        val running: Boolean,
        val lastSyncAt: Long?,
        val pending: Long,
        val problem: String?,
        val members: List<MemberUi>,
    ) : SyncScreenState
}
