/*
 * Kotlinx-serializable response carrying an invite's id, its code and a numeric expiry time.
 */
package app.moneta.sync.protocol.api

import kotlinx.serialization.Serializable

@Serializable data class CreateInviteResponse(
    val inviteId: String, val code: String, val expiresAt: Long,
)
