/*
 * Syncs only the settings whose keys are listed in synced, each stored as one key/value row.
 * readAll keeps just those keys before encoding. write turns the single value field plus RowMeta
 * into a Setting row and inserts or updates it by key.
 */
package app.moneta.sync.client.codec

import app.moneta.core.database.Setting
import app.moneta.core.database.SyncQueries
import app.moneta.sync.protocol.merge.EntityType

/** Only synced settings (currency, budget start) — local prefs don't sync. */
object SettingCodec : EntityCodec(EntityType.SETTING) {

    /**
     * Keys outside this set get no protocol id and are left out of readAll.
     */
    private val synced = setOf("main_currency", "budget_start_month")

    override fun protocolId(q: SyncQueries, localId: String): String? = localId.takeIf { it in synced }

    override fun readAll(q: SyncQueries): List<LocalRecord> =
        q.allSettings().executeAsList().filter { it.key in synced }.map { encode(it) }

    override fun read(q: SyncQueries, id: String): LocalRecord? =
        q.settingByKey(id).executeAsOneOrNull()?.let { encode(it) }

    private fun encode(r: Setting): LocalRecord =
        record(r.key, r.created_at, r.updated_at, r.author_id, "value" to V.str(r.value_), deleted(r.deleted_at))

    override fun write(q: SyncQueries, id: String, fields: Fields, meta: RowMeta, newId: () -> String) {
        val row = Setting(
            key = id,
            value_ = fields.reqStr("value"),
            created_at = meta.createdAt,
            updated_at = meta.updatedAt,
            deleted_at = fields.long_("deletedAt"),
            author_id = meta.authorId,
        )
        // The key doubles as the row id, so an existing key is updated in place.
        if (q.settingByKey(id).executeAsOneOrNull() == null) {
            q.insertSettingRow(row)
        } else {
            q.updateSettingRow(row.value_, row.created_at, row.updated_at, row.deleted_at, row.author_id, row.key)
        }
    }
}
