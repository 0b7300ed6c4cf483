package app.moneta.sync.protocol.api

import kotlinx.serialization.Serializable

/**
 * The family as the server sees it: its name, every member and every device, revoked ones
 * included.
 */
@Serializable
data class FamilyResponse(
    val name: String,
    val members: List<MemberDto>,
    val devices: List<DeviceDto>,
)
