package app.moneta.sync.protocol.api

import kotlinx.serialization.Serializable

/**
 * Joins a family with an invite [code]. MemberId may be left out of the payload and then decodes
 * as null.
 */
@Serializable
data class JoinRequest(
    val code: String,
    val memberName: String,
    val deviceName: String,
    val memberId: String? = null,
)
