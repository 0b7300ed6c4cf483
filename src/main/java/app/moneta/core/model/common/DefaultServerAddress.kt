package app.moneta.core.model.common

// The server address to pre-fill; None has no address.
fun interface DefaultServerAddress {
    /**
     * Null means there is nothing to pre-fill; callers must handle it.
     */
    fun get(): String?

    companion object {
        val None: DefaultServerAddress = DefaultServerAddress { null }
    }
}
