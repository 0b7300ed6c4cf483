package app.moneta.sync.protocol.api

/** Custom header names used by the protocol. */
object SyncHeaders {
    /**
     * Its value is SyncLimits.PROTOCOL_VERSION.
     */
    const val PROTOCOL_VERSION = "X-Moneta-Protocol"
    const val BOOTSTRAP_SECRET = "X-Bootstrap-Secret"
}
