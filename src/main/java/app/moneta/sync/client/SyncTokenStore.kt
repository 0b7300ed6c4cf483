package app.moneta.sync.client

/** Where the device token lives. */
interface SyncTokenStore {
    /**
     * The result may be null, so callers must handle having no token.
     */
    suspend fun read(): String?
    suspend fun save(token: String)
    suspend fun clear()
}
