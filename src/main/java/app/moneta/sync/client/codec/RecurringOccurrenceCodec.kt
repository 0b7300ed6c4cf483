/*
 * Converts recurring occurrence rows to wire records keyed by parent recurring operation id and
 * date. protocolId turns a local row id into that key, while read and write split the key again to
 * find the row by parent and date. On write, an existing row keeps its local id and a new row gets
 * one from newId, so local ids never appear on the wire.
 */
package app.moneta.sync.client.codec

import app.moneta.core.database.Recurring_occurrence
import app.moneta.core.database.SyncQueries
import app.moneta.sync.protocol.entity.SyncKeys
import app.moneta.sync.protocol.merge.EntityType

/**
 * Synthetic entity: `id` is the natural key built by [SyncKeys.recurringOccurrence] from the
 * recurring operation id and the date, not the per-device local row id. The local row is looked up
 * by `(recurring_operation_id, date)`.
 */
object RecurringOccurrenceCodec : EntityCodec(EntityType.RECURRING_OCCURRENCE) {
    /**
     * Nullable, unlike the other codecs, because the key can only be built from an existing row;
     * an unknown local id yields null.
     */
    override fun protocolId(q: SyncQueries, localId: String): String? =
        q.recurringOccurrenceById(localId).executeAsOneOrNull()?.let(::key)

    override fun read(q: SyncQueries, id: String): LocalRecord? = find(q, id)?.let(::encode)

    override fun readAll(q: SyncQueries): List<LocalRecord> =
        q.allRecurringOccurrences().executeAsList().map(::encode)

    /**
     * The date is turned into text before joining, and find reverses this with V.dbDate.
     */
    private fun key(r: Recurring_occurrence): String = SyncKeys.recurringOccurrence(r.recurring_operation_id, V.dateText(r.date))

    /** The local row named by natural key `{parentId}|{date}`. */
    private fun find(q: SyncQueries, id: String): Recurring_occurrence? {
        // The key must contain at least one '|', or taking the second component throws
        // IndexOutOfBoundsException; any text after a second '|' is ignored.
        val (parent, day) = id.split('|')
        return q.recurringOccurrenceByKey(parent, V.dbDate(day)).executeAsOneOrNull()
    }

    private fun encode(r: Recurring_occurrence): LocalRecord = record(key(r), r.created_at, r.updated_at, r.author_id,
        "recurringOperationId" to V.str(r.recurring_operation_id), "date" to V.date(r.date), "state" to V.str(r.state),
        "operationId" to V.str(r.operation_id), deleted(r.deleted_at))

    override fun write(q: SyncQueries, id: String, fields: Fields, meta: RowMeta, newId: () -> String) {
        // Looks up the row before building the new one so its local id can be reused; the update
        // then targets the same row.
        val existing = find(q, id)
        // Parent id and date are taken from the key, not from the incoming fields.
        val (parent, day) = id.split('|')
        // The recurringOperationId and date fields of the record are not read here, so a row's
        // parent and date always match its key.
        val o = Recurring_occurrence(
            id = existing?.id ?: newId(), recurring_operation_id = parent, date = V.dbDate(day),
            state = fields.reqStr("state"), operation_id = fields.str("operationId"),
            created_at = meta.createdAt, updated_at = meta.updatedAt, deleted_at = fields.long_("deletedAt"),
            author_id = meta.authorId)
        if (existing == null) {
            q.insertRecurringOccurrenceRow(o)
        } else {
            // Parent and date are rewritten with the values the row was found by, and the local id
            // is passed last as the row key.
            q.updateRecurringOccurrenceRow(o.recurring_operation_id, o.date, o.state, o.operation_id, o.created_at,
                o.updated_at, o.deleted_at, o.author_id, o.id)
        }
    }
}
