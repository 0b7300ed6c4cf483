/*
 * Converts exchange-rate rows to and from sync records whose id is the key built from date, base
 * currency and quote currency. Only MANUAL-source rows are read out: readAll keeps one row per
 * key, and read takes the first MANUAL row for a key. write splits the key back into its three
 * parts, picks an existing row to update or else inserts a new one, and always stamps the written
 * row as MANUAL.
 */
package app.moneta.sync.client.codec

import app.moneta.core.database.Exchange_rate
import app.moneta.core.database.SyncQueries
import app.moneta.sync.protocol.entity.SyncKeys
import app.moneta.sync.protocol.merge.EntityType

/**
 * The key is built from date, base currency and quote currency; only `MANUAL` rows sync.
 * Manual-source rows are grouped by key and sorted before one row per key is selected.
 */
internal object ExchangeRateCodec : EntityCodec(EntityType.EXCHANGE_RATE) {

    private const val MANUAL = "MANUAL"

    /**
     * Within each key, a row with no deleted_at beats tombstoned ones, and among rows with the
     * same deleted state the latest updated_at wins; for example, a live row updated at 5 beats a
     * deleted row updated at 9.
     */
    override fun readAll(q: SyncQueries): List<LocalRecord> =
        q.allManualExchangeRates().executeAsList().groupBy(::key).map { (_, rows) ->
            encode(rows.sortedWith(aliveFirst({ it.deleted_at }, { it.updated_at })).first())
        }

    /**
     * Returns null when the id is unknown or the row is not MANUAL, so non-manual rows get no
     * protocol id.
     */
    override fun protocolId(q: SyncQueries, localId: String): String? =
        q.exchangeRateById(localId).executeAsOneOrNull()
            ?.takeIf { it.source == MANUAL }
            ?.let(::key)

    override fun read(q: SyncQueries, id: String): LocalRecord? =
        rows(q, id).firstOrNull { it.source == MANUAL }?.let(::encode)

    private fun key(r: Exchange_rate) =
        SyncKeys.exchangeRate(V.dateText(r.date), r.base_currency, r.quote_currency)

    /**
     * Expects the id as three '|'-separated parts; fewer parts make the destructuring throw.
     */
    private fun rows(q: SyncQueries, id: String): List<Exchange_rate> {
        val (date, base, quote) = id.split('|')
        return q.exchangeRateByKey(V.dbDate(date), base, quote).executeAsList()
    }

    private fun encode(r: Exchange_rate) = record(
        key(r), r.created_at, r.updated_at, r.author_id,
        "date" to V.date(r.date),
        "baseCurrency" to V.str(r.base_currency),
        "quoteCurrency" to V.str(r.quote_currency),
        "rate" to V.long_(r.rate),
        "source" to V.str(r.source),
        deleted(r.deleted_at),
    )

    override fun write(q: SyncQueries, id: String, fields: Fields, meta: RowMeta, newId: () -> String) {
        val rows = rows(q, id)
        val deleted = fields.long_("deletedAt")
        // Prefer a live row (of any source unless deleting, else MANUAL only); fall back to any MANUAL row.
        val target = rows.firstOrNull { it.deleted_at == null && (it.source == MANUAL || deleted == null) }
            ?: rows.firstOrNull { it.source == MANUAL }
        val (date, base, quote) = id.split('|')
        // A missing rate throws before any database write. Timestamps and author come from meta
        // rather than the existing row, and an existing target keeps its id.
        val row = Exchange_rate(
            id = target?.id ?: newId(), date = V.dbDate(date), base_currency = base, quote_currency = quote,
            rate = fields.reqLong("rate"), source = MANUAL, created_at = meta.createdAt, updated_at = meta.updatedAt,
            deleted_at = deleted, author_id = meta.authorId,
        )
        // Updates by the target's id; when the key has neither a qualifying live row nor a MANUAL
        // row, a fresh row is inserted under newId().
        if (target != null) q.updateExchangeRateRow(
            row.date, row.base_currency, row.quote_currency, row.rate, row.source, row.created_at, row.updated_at, row.deleted_at,
            row.author_id, row.id,
        ) else q.insertExchangeRateRow(row)
    }
}
