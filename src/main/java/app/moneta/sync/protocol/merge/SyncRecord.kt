package app.moneta.sync.protocol.merge

import kotlinx.serialization.Serializable

/**
 * A normalized view of one synced record: typed, per-field.
 *
 * - [type] is the record's entity type.
 * - [id] is the record's identity.
 * - [fields] maps field name to a typed [FieldValue].
 * - [createdAt], [authorId] and [revision] are optional and default to null.
 */
@Serializable
data class SyncRecord(
    val type: EntityType,
    val id: String,
    val fields: Map<String, FieldValue>,
    val createdAt: Long? = null,
    val authorId: String? = null,
    val revision: Long? = null,
)
