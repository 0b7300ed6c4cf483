/*
 * Serializable session payload with family, member and device ids, RoleSerializer-decoded role,
 * token and server time.
 */
package app.moneta.sync.protocol.api

import kotlinx.serialization.Serializable

@Serializable
data class SessionResponse(
    val familyId: String,
    val memberId: String,
    val deviceId: String,
    @Serializable(with = RoleSerializer::class)
    val role: Role,
    val token: String,
    val serverTime: Long,
)
