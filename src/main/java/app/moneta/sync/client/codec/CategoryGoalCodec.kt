/*
 * Syncs category goals keyed by category id, one goal per category in the sync protocol.
 * protocolId translates a local row id into that key. read and write look rows up by it through
 * categoryGoalByKey, and readAll keeps a single row per category.
 */
package app.moneta.sync.client.codec

import app.moneta.core.database.Category_goal
import app.moneta.core.database.SyncQueries
import app.moneta.sync.client.codec.V.long_
import app.moneta.sync.client.codec.V.month
import app.moneta.sync.client.codec.V.str
import app.moneta.sync.protocol.merge.EntityType

/**
 * Цели по категории: ключ — `categoryId`. Из нескольких строк одного ключа берётся первая по `aliveFirst`.
 * При записи существующая строка сохраняет свой локальный `id`.
 */
object CategoryGoalCodec : EntityCodec(EntityType.CATEGORY_GOAL) {
    override fun protocolId(q: SyncQueries, localId: String) =
        q.categoryGoalById(localId).executeAsOneOrNull()?.category_id

    override fun read(q: SyncQueries, id: String): LocalRecord? =
        q.categoryGoalByKey(id).executeAsOneOrNull()?.encode()

    override fun readAll(q: SyncQueries): List<LocalRecord> =
        q.allCategoryGoals().executeAsList().groupBy { it.category_id }.values
            .map { group -> group.sortedWith(aliveFirst({ it.deleted_at }, { it.updated_at })).first().encode() }

    /**
     * The category id serves both as the record id and as the categoryId field.
     */
    private fun Category_goal.encode() = record(
        category_id,
        created_at,
        updated_at,
        author_id,
        "categoryId" to str(category_id),
        "type" to str(type),
        "amount" to long_(amount),
        "currency" to str(currency),
        "targetMonth" to month(target_month),
        deleted(deleted_at)
    )

    override fun write(q: SyncQueries, id: String, fields: Fields, meta: RowMeta, newId: () -> String) {
        val winner = q.categoryGoalByKey(id).executeAsOneOrNull()
        // The category_id column comes from the id argument rather than from fields. The local id
        // is the existing row's, or a new one from newId, so an update never changes a row's local
        // id.
        val r = Category_goal(
            winner?.id ?: newId(), id, fields.reqStr("type"), fields.reqLong("amount"), fields.reqStr("currency"),
            fields.month("targetMonth"), meta.createdAt, meta.updatedAt, fields.long_("deletedAt"), meta.authorId,
        )
        if (winner == null) q.insertCategoryGoalRow(r) else q.updateCategoryGoalRow(r.category_id, r.type, r.amount,
            r.currency, r.target_month, r.created_at, r.updated_at, r.deleted_at, r.author_id, r.id)
    }
}
