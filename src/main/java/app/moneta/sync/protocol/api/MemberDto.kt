/*
 * Serializable record of one member's identity, role and creation time.
 */
package app.moneta.sync.protocol.api

import kotlinx.serialization.Serializable

@Serializable
public data class MemberDto(
    val id: String,
    val name: String,
    val role: Role,
    val createdAt: Long,
)
