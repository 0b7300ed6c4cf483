package app.moneta.sync.client

/** The platform's own background sync, kept registered by [SyncScheduler]. */
fun interface PlatformSync {
    /** Registers the background sync if it isn't yet; calling it again changes nothing. */
    fun ensureScheduled()
}
