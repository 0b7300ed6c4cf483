package app.moneta.feature.sync

/** Действие на экране синхронизации. */
enum class SyncAction {
    /**
     * Create and Join share their names with the two SyncForm values.
     */
    Create, Join, Sync, Invite, Revoke, Leave,
    Refresh,
}
