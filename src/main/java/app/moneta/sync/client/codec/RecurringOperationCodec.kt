/*
 * Maps recurring-operation rows between the local database and protocol records. readAll and read
 * load rows through SyncQueries and pass each one through encode, which turns the columns into
 * named JSON values alongside the row's id, timestamps, author and deletion marker. write goes the
 * other way: it builds a complete Recurring_operation from the incoming fields and RowMeta, then
 * inserts or updates it. Local ids are used unchanged as protocol ids.
 */
package app.moneta.sync.client.codec

import app.moneta.core.database.Recurring_operation
import app.moneta.core.database.SyncQueries
import app.moneta.sync.protocol.merge.EntityType

object RecurringOperationCodec : EntityCodec(EntityType.RECURRING_OPERATION) {

    /**
     * Every local id is also the protocol id, so no lookup in q is needed.
     */
    override fun protocolId(q: SyncQueries, localId: String): String? = localId

    override fun readAll(q: SyncQueries): List<LocalRecord> =
        q.allRecurringOperations().executeAsList().map { encode(it) }

    override fun read(q: SyncQueries, id: String): LocalRecord? =
        q.recurringOperationById(id).executeAsOneOrNull()?.let { encode(it) }

    /**
     * Integer dates go out as ISO text through V.date, and the comma-separated weekdays column
     * goes out as a sorted JSON array, so write must read them back with the matching date and
     * weekdays readers.
     */
    private fun encode(r: Recurring_operation): LocalRecord = record(
        r.id, r.created_at, r.updated_at, r.author_id,
        "kind" to V.str(r.kind),
        "outcomeAccountId" to V.str(r.outcome_account_id),
        "outcomeAmount" to V.long_(r.outcome_amount),
        "incomeAccountId" to V.str(r.income_account_id),
        "incomeAmount" to V.long_(r.income_amount),
        "categoryId" to V.str(r.category_id),
        "payeeId" to V.str(r.payee_id),
        "comment" to V.str(r.comment),
        "startDate" to V.date(r.start_date),
        "endDate" to V.date(r.end_date),
        "intervalUnit" to V.str(r.interval_unit),
        "intervalStep" to V.long_(r.interval_step),
        "weekdays" to V.weekdays(r.weekdays),
        "monthDay" to V.long_(r.month_day),
        "occurrenceCount" to V.long_(r.occurrence_count),
        "trackFrom" to V.date(r.track_from),
        "externalSource" to V.str(r.external_source),
        "externalId" to V.str(r.external_id),
        deleted(r.deleted_at),
    )

    override fun write(q: SyncQueries, id: String, fields: Fields, meta: RowMeta, newId: () -> String) {
        // Only kind, startDate, intervalUnit and intervalStep are read with the req readers; every
        // other field may be absent and is stored as null. Timestamps and author come from meta,
        // but deletedAt comes from the fields.
        val row = Recurring_operation(
            id = id,
            kind = fields.reqStr("kind"),
            outcome_account_id = fields.str("outcomeAccountId"),
            outcome_amount = fields.long_("outcomeAmount"),
            income_account_id = fields.str("incomeAccountId"),
            income_amount = fields.long_("incomeAmount"),
            category_id = fields.str("categoryId"),
            payee_id = fields.str("payeeId"),
            comment = fields.str("comment"),
            start_date = fields.reqDate("startDate"),
            end_date = fields.date("endDate"),
            interval_unit = fields.reqStr("intervalUnit"),
            interval_step = fields.reqLong("intervalStep"),
            external_source = fields.str("externalSource"),
            external_id = fields.str("externalId"),
            created_at = meta.createdAt,
            updated_at = meta.updatedAt,
            deleted_at = fields.long_("deletedAt"),
            author_id = meta.authorId,
            weekdays = fields.weekdays("weekdays"),
            month_day = fields.long_("monthDay"),
            occurrence_count = fields.long_("occurrenceCount"),
            track_from = fields.date("trackFrom"),
        )
        // The existence check chooses between insert and update, so a record for an id that
        // already exists rewrites that row rather than inserting it again.
        if (q.recurringOperationById(id).executeAsOneOrNull() == null) {
            q.insertRecurringOperationRow(row)
        } else {
            // Arguments follow the update statement's column order with id last, so adding a
            // column means changing both this call and the constructor above.
            q.updateRecurringOperationRow(
                row.kind, row.outcome_account_id, row.outcome_amount,
                row.income_account_id, row.income_amount, row.category_id, row.payee_id,
                row.comment, row.start_date, row.end_date, row.interval_unit, row.interval_step,
                row.external_source, row.external_id, row.created_at, row.updated_at,
                row.deleted_at, row.author_id, row.weekdays, row.month_day, row.occurrence_count,
                row.track_from, row.id,
            )
        }
    }
}
