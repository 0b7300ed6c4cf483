/*
 * Maps category rows to sync records keyed by the local id, which protocolId returns unchanged.
 * write builds a full Category, defaulting archived and isSystem to 0 to match the defaults map.
 * It then inserts or updates depending on whether the id already exists.
 */
package app.moneta.sync.client.codec

import app.moneta.core.database.Category
import app.moneta.core.database.SyncQueries
import app.moneta.sync.client.codec.V.bool
import app.moneta.sync.client.codec.V.long_
import app.moneta.sync.client.codec.V.str
import app.moneta.sync.protocol.merge.EntityType
import kotlinx.serialization.json.JsonPrimitive

/**
 * Категории: все колонки как поля. При чтении всех записей корневые категории идут перед дочерними.
 */
object CategoryCodec : EntityCodec(EntityType.CATEGORY) {
    override val defaults = mapOf("archived" to JsonPrimitive(false), "isSystem" to JsonPrimitive(false))

    override fun read(q: SyncQueries, id: String): LocalRecord? =
        q.categoryById(id).executeAsOneOrNull()?.encode()

    /**
     * sortedBy on a boolean puts false first, so rows without a parent lead. The sort is stable
     * and keeps query order inside each group, but a grandchild is not ordered after its own
     * parent.
     */
    override fun readAll(q: SyncQueries): List<LocalRecord> =
        q.allCategories().executeAsList().sortedBy { it.parent_id != null }.map { it.encode() }

    /**
     * parentId is sent as an ordinary field, so the hierarchy travels inside each record.
     */
    private fun Category.encode() = record(
        id,
        created_at,
        updated_at,
        author_id,
        "parentId" to str(parent_id), "name" to str(name), "kind" to str(kind),
        "archived" to bool(archived), "isSystem" to bool(is_system), "color" to long_(color), "icon" to str(icon),
        "externalSource" to str(external_source), "externalId" to str(external_id), deleted(deleted_at),
    )

    override fun write(q: SyncQueries, id: String, fields: Fields, meta: RowMeta, newId: () -> String) {
        val r = Category(
            id, fields.str("parentId"), fields.reqStr("name"), fields.reqStr("kind"), fields.bool("archived") ?: 0,
            fields.bool("isSystem") ?: 0, fields.long_("color"), fields.str("icon"), fields.str("externalSource"),
            fields.str("externalId"), meta.createdAt, meta.updatedAt, fields.long_("deletedAt"), meta.authorId,
        )
        // The update receives every column in order, with id last. The existence check keeps
        // repeated writes of one id from adding rows.
        if (q.categoryById(id).executeAsOneOrNull() == null) q.insertCategoryRow(r) else q.updateCategoryRow(
            r.parent_id,
            r.name,
            r.kind,
            r.archived,
            r.is_system,
            r.color,
            r.icon,
            r.external_source,
            r.external_id,
            r.created_at,
            r.updated_at,
            r.deleted_at,
            r.author_id,
            r.id
        )
    }

    override fun protocolId(q: SyncQueries, localId: String) = localId
}
