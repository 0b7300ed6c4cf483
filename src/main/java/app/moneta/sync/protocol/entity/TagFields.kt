package app.moneta.sync.protocol.entity

import kotlinx.serialization.Serializable

/** A tag's fields; every field is optional. */
@Serializable
data class TagFields(
    val name: String? = null,
    val archived: Boolean? = null,
    val externalSource: String? = null,
    val externalId: String? = null,
    val deletedAt: Long? = null,
)
