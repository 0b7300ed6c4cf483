package app.moneta.sync.client.codec

import app.moneta.sync.protocol.merge.EntityType
import kotlinx.serialization.json.JsonElement

/** A locally-readable record's wire fields. */
data class LocalRecord(
    val type: EntityType,
    /** The identifier as it appears on the wire (natural key for synthetic entities). */
    val id: String,
    val fields: Map<String, JsonElement>,
    val createdAt: Long,
    val updatedAt: Long,
    val authorId: String,
)
