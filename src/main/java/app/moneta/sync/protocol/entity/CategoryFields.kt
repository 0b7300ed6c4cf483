package app.moneta.sync.protocol.entity

import kotlinx.serialization.Serializable

/**
 * Categories. Every field is optional and left out of the encoded form when null.
 */
@Serializable
public data class CategoryFields(
    val parentId: String? = null,
    val name: String? = null,
    val kind: String? = null,
    val archived: Boolean? = null,
    val isSystem: Boolean? = null,
    val color: Long? = null,
    val icon: String? = null,
    val externalSource: String? = null,
    val externalId: String? = null,
    val deletedAt: Long? = null,
)
