/*
 * Converts tag rows to and from protocol records. Reads encode each row's name, archived flag and
 * external reference alongside the common row metadata. write rebuilds a full Tag from the fields
 * and RowMeta, inserting it or, when the id already exists, updating every column.
 */
package app.moneta.sync.client.codec

import app.moneta.core.database.SyncQueries
import app.moneta.core.database.Tag
import app.moneta.sync.protocol.merge.EntityType
import kotlinx.serialization.json.JsonPrimitive

object TagCodec : EntityCodec(EntityType.TAG) {

    /**
     * archived is declared false by default here, and write mirrors that by storing 0 when the
     * field yields null.
     */
    override val defaults: Map<String, JsonPrimitive> =
        mapOf("archived" to JsonPrimitive(false))

    override fun protocolId(q: SyncQueries, localId: String): String? = localId

    override fun readAll(q: SyncQueries): List<LocalRecord> =
        q.allTags().executeAsList().map { encode(it) }

    override fun read(q: SyncQueries, id: String): LocalRecord? =
        q.tagById(id).executeAsOneOrNull()?.let { encode(it) }

    /**
     * archived is stored as a Long, and V.bool sends any non-zero value as true.
     */
    private fun encode(r: Tag): LocalRecord = record(
        r.id, r.created_at, r.updated_at, r.author_id,
        "name" to V.str(r.name),
        "archived" to V.bool(r.archived),
        "externalSource" to V.str(r.external_source),
        "externalId" to V.str(r.external_id),
        deleted(r.deleted_at),
    )

    override fun write(q: SyncQueries, id: String, fields: Fields, meta: RowMeta, newId: () -> String) {
        val row = Tag(
            id = id,
            name = fields.reqStr("name"),
            archived = fields.bool("archived") ?: 0L,
            external_source = fields.str("externalSource"),
            external_id = fields.str("externalId"),
            created_at = meta.createdAt,
            updated_at = meta.updatedAt,
            deleted_at = fields.long_("deletedAt"),
            author_id = meta.authorId,
        )
        if (q.tagById(id).executeAsOneOrNull() == null) {
            q.insertTagRow(row)
        } else {
            // id is passed last, after all the column values, matching the update statement's
            // order.
            q.updateTagRow(row.name, row.archived, row.external_source, row.external_id,
                row.created_at, row.updated_at, row.deleted_at, row.author_id, row.id)
        }
    }
}
