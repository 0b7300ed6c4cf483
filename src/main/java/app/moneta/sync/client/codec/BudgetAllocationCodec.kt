/*
 * Syncs budget allocations under a natural key made of category id and month text, so the record
 * id differs from the local row id. key builds that string from a row, and find splits it back to
 * look the row up; protocolId, read and write all go through these two. readAll collapses rows
 * that share a key into one record. write keeps the matched row's local id, or takes a fresh one
 * from newId.
 */
package app.moneta.sync.client.codec

import app.moneta.core.database.Budget_allocation
import app.moneta.core.database.SyncQueries
import app.moneta.sync.client.codec.V.dbMonth
import app.moneta.sync.client.codec.V.long_
import app.moneta.sync.client.codec.V.month
import app.moneta.sync.client.codec.V.monthText
import app.moneta.sync.client.codec.V.str
import app.moneta.sync.protocol.entity.SyncKeys
import app.moneta.sync.protocol.merge.EntityType

/**
 * Распределения бюджета: ключ (category, month). Из нескольких строк одного ключа берётся первая по `aliveFirst`.
 * При записи существующая строка сохраняет свой локальный `id`.
 */
object BudgetAllocationCodec : EntityCodec(EntityType.BUDGET_ALLOCATION) {
    /** Joins the parts of the natural key, as [SyncKeys.budgetAllocation] does. */
    private const val KEY_SEPARATOR = '|'

    override fun protocolId(q: SyncQueries, localId: String) =
        q.budgetAllocationById(localId).executeAsOneOrNull()?.key()

    override fun read(q: SyncQueries, id: String): LocalRecord? = find(q, id)?.encode()

    override fun readAll(q: SyncQueries): List<LocalRecord> =
        q.allBudgetAllocations().executeAsList().groupBy { it.key() }.values
            .map { group -> group.sortedWith(aliveFirst({ it.deleted_at }, { it.updated_at })).first().encode() }

    private fun Budget_allocation.key(): String = SyncKeys.budgetAllocation(category_id, monthText(month))

    private fun find(q: SyncQueries, id: String): Budget_allocation? {
        // A key without the separator makes this destructuring throw, and parts past the second
        // are ignored. dbMonth converts the month text to the stored column form.
        val (categoryId, month) = id.split(KEY_SEPARATOR)
        return q.budgetAllocationByKey(categoryId, dbMonth(month)).executeAsOneOrNull()
    }

    /**
     * The record id is the natural key rather than the local id, so two devices holding different
     * local ids for the same category and month produce matching records.
     */
    private fun Budget_allocation.encode() = record(
        key(),
        created_at,
        updated_at,
        author_id,
        "categoryId" to str(category_id), "month" to month(month), "amount" to long_(amount),
        "currency" to str(currency),
        "externalSource" to str(external_source), "externalId" to str(external_id), deleted(deleted_at),
    )

    override fun write(q: SyncQueries, id: String, fields: Fields, meta: RowMeta, newId: () -> String) {
        val winner = find(q, id)
        val (categoryId, month) = id.split(KEY_SEPARATOR)
        // Category and month come from the key, not from fields, so the row always matches the key
        // it was written under.
        val r = Budget_allocation(winner?.id ?: newId(), categoryId, dbMonth(month), fields.reqLong("amount"),
            fields.reqStr("currency"), fields.str("externalSource"), fields.str("externalId"),
            meta.createdAt, meta.updatedAt, fields.long_("deletedAt"), meta.authorId)
        if (winner == null) q.insertBudgetAllocationRow(r) else q.updateBudgetAllocationRow(r.category_id, r.month, r.amount,
            r.currency, r.external_source, r.external_id, r.created_at, r.updated_at, r.deleted_at, r.author_id, r.id)
    }
}
