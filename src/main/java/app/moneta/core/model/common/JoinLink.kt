package app.moneta.core.model.common

/**
 * A pending family-join request: an optional [server] address and the join [code].
 */
data class JoinLink(val server: String?, val code: String)
