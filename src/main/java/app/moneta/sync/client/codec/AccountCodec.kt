/*
 * Turns account rows into sync records and back, using the local row id as the record id, so
 * protocolId returns its argument unchanged. read and readAll fetch rows and pass them through
 * encode. write rebuilds a whole Account from the incoming fields and row metadata, then inserts
 * or updates depending on whether that id already exists. The defaults give archived false and
 * countInSavings true, the same values write falls back to (0 and 1) when those fields are
 * missing.
 */
package app.moneta.sync.client.codec

import app.moneta.core.database.Account
import app.moneta.core.database.SyncQueries
import app.moneta.sync.client.codec.V.bool
import app.moneta.sync.client.codec.V.date
import app.moneta.sync.client.codec.V.long_
import app.moneta.sync.client.codec.V.str
import app.moneta.sync.protocol.merge.EntityType
import kotlinx.serialization.json.JsonPrimitive

/** Аккаунты: все колонки как поля. */
object AccountCodec : EntityCodec(EntityType.ACCOUNT) {
    override val defaults = mapOf(
        "archived" to JsonPrimitive(false), "countInSavings" to JsonPrimitive(true),
    )

    override fun read(q: SyncQueries, id: String): LocalRecord? =
        q.accountById(id).executeAsOneOrNull()?.encode()

    override fun readAll(q: SyncQueries): List<LocalRecord> =
        q.allAccounts().executeAsList().map { it.encode() }

    /**
     * Fields carry camelCase names for the snake_case columns. id, timestamps and author are
     * passed as record's leading arguments, and deleted_at goes through deleted rather than as a
     * plain field.
     */
    private fun Account.encode() = record(
        id, created_at, updated_at, author_id,
        "name" to str(name), "type" to str(type), "currency" to str(currency),
        "inBudget" to bool(in_budget), "archived" to bool(archived), "startBalance" to long_(start_balance),
        "startDate" to date(start_date), "termsInterestRate" to long_(terms_interest_rate),
        "termsStartDate" to date(terms_start_date), "termsPeriodCount" to long_(terms_period_count),
        "termsPeriodUnit" to str(terms_period_unit), "termsCapitalization" to bool(terms_capitalization),
        "termsPayoffStep" to long_(terms_payoff_step), "termsPayoffUnit" to str(terms_payoff_unit),
        "externalSource" to str(external_source), "externalId" to str(external_id),
        "rateBank" to str(rate_bank), "paymentSystem" to str(payment_system),
        "countInSavings" to bool(count_in_savings), deleted(deleted_at),
    )

    override fun write(q: SyncQueries, id: String, fields: Fields, meta: RowMeta, newId: () -> String) {
        // Arguments are positional in column order, so a new column must be placed where the
        // constructor expects it. deletedAt is read from fields, while the created and updated
        // times and the author come from meta. inBudget falls back to 1 and has no entry in
        // defaults.
        val r = Account(
            id, fields.reqStr("name"), fields.reqStr("type"), fields.reqStr("currency"),
            fields.bool("inBudget") ?: 1, fields.bool("archived") ?: 0, fields.reqLong("startBalance"),
            fields.reqDate("startDate"), fields.long_("termsInterestRate"), fields.date("termsStartDate"),
            fields.long_("termsPeriodCount"), fields.str("termsPeriodUnit"), fields.bool("termsCapitalization"),
            fields.long_("termsPayoffStep"), fields.str("termsPayoffUnit"),
            fields.str("externalSource"), fields.str("externalId"),
            meta.createdAt, meta.updatedAt, fields.long_("deletedAt"), meta.authorId,
            fields.str("rateBank"), fields.str("paymentSystem"), fields.bool("countInSavings") ?: 1,
        )
        // The existence check chooses insert or update, so repeating a write with the same id
        // updates the row instead of adding another. The update takes every column in order, with
        // id last.
        if (q.accountById(id).executeAsOneOrNull() == null) q.insertAccountRow(r) else q.updateAccountRow(
            r.name,
            r.type,
            r.currency,
            r.in_budget,
            r.archived,
            r.start_balance,
            r.start_date,
            r.terms_interest_rate,
            r.terms_start_date,
            r.terms_period_count,
            r.terms_period_unit,
            r.terms_capitalization,
            r.terms_payoff_step,
            r.terms_payoff_unit,
            r.external_source,
            r.external_id,
            r.created_at,
            r.updated_at,
            r.deleted_at,
            r.author_id,
            r.rate_bank,
            r.payment_system,
            r.count_in_savings,
            r.id
        )
    }

    override fun protocolId(q: SyncQueries, localId: String) = localId
}
