/*
 * Converts payee rows to wire records and back, using the local id as the protocol id. read and
 * readAll both go through encode. write builds a Payee from the wire fields plus meta and inserts
 * it when no row has that id or updates it otherwise.
 */
package app.moneta.sync.client.codec

import app.moneta.core.database.Payee
import app.moneta.core.database.SyncQueries
import app.moneta.sync.protocol.merge.EntityType

object PayeeCodec : EntityCodec(EntityType.PAYEE) {
    override fun protocolId(q: SyncQueries, localId: String): String = localId

    override fun read(q: SyncQueries, id: String): LocalRecord? =
        q.payeeById(id).executeAsOneOrNull()?.let(::encode)

    override fun readAll(q: SyncQueries): List<LocalRecord> = q.allPayees().executeAsList().map(::encode)

    private fun encode(p: Payee): LocalRecord = record(p.id, p.created_at, p.updated_at, p.author_id,
        "name" to V.str(p.name), "externalSource" to V.str(p.external_source), "externalId" to V.str(p.external_id),
        deleted(p.deleted_at))

    override fun write(q: SyncQueries, id: String, fields: Fields, meta: RowMeta, newId: () -> String) {
        // Only name uses the required accessor; the timestamps and author come from meta.
        val p = Payee(
            id = id, name = fields.reqStr("name"), external_source = fields.str("externalSource"),
            external_id = fields.str("externalId"), created_at = meta.createdAt, updated_at = meta.updatedAt,
            deleted_at = fields.long_("deletedAt"), author_id = meta.authorId)
        if (q.payeeById(id).executeAsOneOrNull() == null) {
            q.insertPayeeRow(p)
        } else {
            // The id is passed last as the update's row key, and the other values follow the
            // query's parameter order.
            q.updatePayeeRow(p.name, p.external_source, p.external_id, p.created_at, p.updated_at, p.deleted_at,
                p.author_id, p.id)
        }
    }
}
