/*
 * Converts local operation rows and their tag links to wire records and back, using the local id
 * unchanged as the protocol id. Both read paths feed one encode step, which adds the operation's
 * tag ids to the row's own columns. write builds an Operation from the wire fields plus row
 * metadata, inserts or updates it depending on whether the id already exists, and then rebuilds
 * its tag links. The row is written before its tag links are touched.
 */
package app.moneta.sync.client.codec

import app.moneta.core.database.Operation
import app.moneta.core.database.SyncQueries
import app.moneta.sync.protocol.merge.EntityType

object OperationCodec : EntityCodec(EntityType.OPERATION) {
    override fun protocolId(q: SyncQueries, localId: String): String = localId

    override fun read(q: SyncQueries, id: String): LocalRecord? =
        q.operationById(id).executeAsOneOrNull()?.let { encode(it, q.operationTags(it.id).executeAsList()) }

    override fun readAll(q: SyncQueries): List<LocalRecord> {
        // Loads every tag link in one query and groups them by operation id, so readAll does not
        // need a tag query per operation; for example, links (op1,t1), (op1,t2), (op2,t3) give
        // op1→[t1,t2] and op2→[t3].
        val tagIds = buildMap<String, MutableList<String>> {
            q.allOperationTags().executeAsList().forEach { getOrPut(it.operation_id) { mutableListOf() }.add(it.tag_id) }
        }
        // Operations with no tag links find no map entry and get an empty list through orEmpty.
        return q.allOperations().executeAsList().map { encode(it, tagIds[it.id].orEmpty()) }
    }

    private fun encode(o: Operation, tagIds: List<String>): LocalRecord = record(o.id, o.created_at, o.updated_at, o.author_id,
        "kind" to V.str(o.kind), "date" to V.date(o.date), "outcomeAccountId" to V.str(o.outcome_account_id),
        "outcomeAmount" to V.long_(o.outcome_amount), "incomeAccountId" to V.str(o.income_account_id),
        "incomeAmount" to V.long_(o.income_amount), "categoryId" to V.str(o.category_id), "payeeId" to V.str(o.payee_id),
        "comment" to V.str(o.comment), "recurringOperationId" to V.str(o.recurring_operation_id),
        "originalPayee" to V.str(o.original_payee),
        "originalAmount" to V.long_(o.original_amount), "originalCurrency" to V.str(o.original_currency),
        "conversionSource" to V.str(o.conversion_source),
        "tagIds" to V.ids(tagIds), "externalSource" to V.str(o.external_source), "externalId" to V.str(o.external_id),
        deleted(o.deleted_at))

    /**
     * The wire id is used directly as the row's primary key, which keeps it equal to what
     * protocolId returns.
     */
    override fun write(q: SyncQueries, id: String, fields: Fields, meta: RowMeta, newId: () -> String) {
        // Only kind and date use the required accessors; every other column comes from the
        // optional str and long_ accessors, and the timestamps and author come from meta rather
        // than fields.
        val o = Operation(
            id = id, kind = fields.reqStr("kind"), date = fields.reqDate("date"),
            outcome_account_id = fields.str("outcomeAccountId"), outcome_amount = fields.long_("outcomeAmount"),
            income_account_id = fields.str("incomeAccountId"), income_amount = fields.long_("incomeAmount"),
            original_amount = fields.long_("originalAmount"), original_currency = fields.str("originalCurrency"),
            conversion_source = fields.str("conversionSource"), category_id = fields.str("categoryId"),
            payee_id = fields.str("payeeId"), comment = fields.str("comment"),
            original_payee = fields.str("originalPayee"),
            recurring_operation_id = fields.str("recurringOperationId"),
            external_source = fields.str("externalSource"), external_id = fields.str("externalId"),
            created_at = meta.createdAt, updated_at = meta.updatedAt, deleted_at = fields.long_("deletedAt"),
            author_id = meta.authorId)
        // Checks for an existing row to choose between insert and update, so the same write both
        // creates and overwrites.
        if (q.operationById(id).executeAsOneOrNull() == null) {
            q.insertOperationRow(o)
        } else {
            // Arguments follow the update query's parameter order, not the constructor order, with
            // the id last as the row key; reordering columns here would write values into the
            // wrong columns.
            q.updateOperationRow(
                o.kind,
                o.date,
                o.outcome_account_id,
                o.outcome_amount,
                o.income_account_id,
                o.income_amount,
                o.category_id,
                o.payee_id,
                o.comment,
                o.recurring_operation_id,
                o.original_payee,
                o.external_source,
                o.external_id,
                o.created_at,
                o.updated_at,
                o.deleted_at,
                o.author_id,
                o.original_amount,
                o.original_currency,
                o.conversion_source,
                o.id
            )
        }
        // Tag links are replaced wholesale: all existing links are deleted and each id in tagIds
        // is inserted again, so tags missing from the incoming record are dropped and an empty
        // list leaves no links.
        q.deleteOperationTags(id)
        fields.ids("tagIds").forEach { q.insertOperationTag(id, it) }
    }
}
