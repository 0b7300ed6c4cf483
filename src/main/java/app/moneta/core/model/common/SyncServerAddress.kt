package app.moneta.core.model.common

/**
 * The configured sync server for an already enrolled family, or null when this build
 * has none.
 */
public fun interface SyncServerAddress {
    /** null when no family is signed in or no enrolled server address is known. */
    public suspend fun current(): String?

    public companion object {
        public val None: SyncServerAddress = SyncServerAddress { null }
    }
}
