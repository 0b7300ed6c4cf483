/*
 * Serializable device record; missing lastSeenAt or revokedAt keys decode to their null defaults.
 */
package app.moneta.sync.protocol.api

import kotlinx.serialization.Serializable

@Serializable data class DeviceDto(
    val id: String, val memberId: String, val name: String,
    val createdAt: Long, val lastSeenAt: Long? = null, val revokedAt: Long? = null,
)
