/*
 * Serializable payee payload whose name, external source, external id and deletion time all
 * default to null.
 */
package app.moneta.sync.protocol.entity

import kotlinx.serialization.Serializable

@Serializable
data class PayeeFields(
    val name: String? = null,
    val externalSource: String? = null,
    val externalId: String? = null,
    val deletedAt: Long? = null,
)
