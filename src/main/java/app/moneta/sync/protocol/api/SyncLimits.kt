package app.moneta.sync.protocol.api

/** Shared sync limits. */
object SyncLimits {
    /** Max records accepted in a single push. */
    const val PUSH_MAX_RECORDS = 500

    /** Default and max records per pull page. */
    const val PULL_DEFAULT_LIMIT = 500
    /**
     * A pull page may hold four times a push batch: 2000 versus 500.
     */
    const val PULL_MAX_LIMIT = 2000

    /** Clock-skew tolerance for timestamps, in milliseconds (5 minutes). */
    const val CLOCK_SKEW_CLAMP_MILLIS = 5 * 60 * 1000L

    /** Client protocol version sent in `X-Moneta-Protocol`. */
    const val PROTOCOL_VERSION = 1
}
