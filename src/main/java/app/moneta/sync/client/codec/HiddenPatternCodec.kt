/*
 * Syncs hidden recurring patterns, using each row's key directly as both the local and the
 * protocol id. Records hold only timestamps, author and the deletedAt tombstone, so write stores
 * just meta and deletedAt, inserting when no row has the key and updating otherwise.
 */
package app.moneta.sync.client.codec

import app.moneta.core.database.Hidden_recurring_pattern
import app.moneta.core.database.SyncQueries
import app.moneta.sync.protocol.merge.EntityType

/**
 * Codec for hidden recurring patterns, keyed by pattern key. Records carry only the tombstone field.
 */
internal object HiddenPatternCodec : EntityCodec(EntityType.HIDDEN_RECURRING_PATTERN) {

    override fun readAll(q: SyncQueries): List<LocalRecord> =
        q.allHiddenPatterns().executeAsList().map { encode(it) }

    /**
     * Identity mapping; it never returns null, even for a key that has no row.
     */
    override fun protocolId(q: SyncQueries, localId: String): String = localId

    override fun read(q: SyncQueries, id: String): LocalRecord? =
        q.hiddenPatternByKey(id).executeAsOneOrNull()?.let { encode(it) }

    private fun encode(r: Hidden_recurring_pattern) =
        record(r.key, r.created_at, r.updated_at, r.author_id, deleted(r.deleted_at))

    override fun write(q: SyncQueries, id: String, fields: Fields, meta: RowMeta, newId: () -> String) {
        val row = Hidden_recurring_pattern(
            key = id, created_at = meta.createdAt, updated_at = meta.updatedAt,
            deleted_at = fields.long_("deletedAt"), author_id = meta.authorId,
        )
        // The existence check decides between insert and update; a null deletedAt in fields clears
        // the tombstone on update.
        if (q.hiddenPatternByKey(id).executeAsOneOrNull() == null) q.insertHiddenPatternRow(row)
        else q.updateHiddenPatternRow(row.created_at, row.updated_at, row.deleted_at, row.author_id, row.key)
    }
}
