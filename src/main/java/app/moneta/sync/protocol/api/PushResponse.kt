/*
 * Serializable push result holding counts of accepted, unchanged and clamped items, the rejections
 * list, a revision and the server time.
 */
package app.moneta.sync.protocol.api

import kotlinx.serialization.Serializable

@Serializable
data class PushResponse(
    val accepted: Int,
    val unchanged: Int,
    val clamped: Int,
    val rejected: List<Rejection>,
    val revision: Long,
    val serverTime: Long,
)
