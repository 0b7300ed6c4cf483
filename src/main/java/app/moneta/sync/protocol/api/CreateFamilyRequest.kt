/*
 * Serializable family, member and device names; memberId decodes as null when absent.
 */
package app.moneta.sync.protocol.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateFamilyRequest(
    val familyName: String,
    val memberName: String,
    val deviceName: String,
    val memberId: String? = null,
)
