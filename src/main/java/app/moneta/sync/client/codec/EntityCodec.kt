package app.moneta.sync.client.codec

import app.moneta.core.database.SyncQueries
import app.moneta.sync.protocol.merge.EntityType
import kotlinx.serialization.json.JsonElement

/**
 * Symmetric codec for one [EntityType].
 *
 * Field names match the protocol field names.
 */
abstract class EntityCodec(val type: EntityType) {

    /** Materialise this entity's local rows as [LocalRecord]s. */
    abstract fun readAll(q: SyncQueries): List<LocalRecord>

    /** Map one local id to the protocol id used on the wire, or null when there is none. */
    abstract fun protocolId(q: SyncQueries, localId: String): String?

    /**
     * The local record for [id], or null when none is present.
     */
    abstract fun read(q: SyncQueries, id: String): LocalRecord?

    /**
     * Apply [fields] under [id], updating an existing row or inserting a new one stamped with [meta].
     */
    abstract fun write(q: SyncQueries, id: String, fields: Fields, meta: RowMeta, newId: () -> String)

    /**
     * Default values for protocol fields that local data can omit. Empty unless overridden.
     */
    open val defaults: Map<String, JsonElement> = emptyMap()

    /** Builds a [LocalRecord] with this entity's type. */
    protected fun record(
        id: String,
        createdAt: Long,
        updatedAt: Long,
        authorId: String,
        vararg fields: Pair<String, JsonElement>,
    ): LocalRecord = LocalRecord(type, id, fields.toMap(), createdAt, updatedAt, authorId)
}
