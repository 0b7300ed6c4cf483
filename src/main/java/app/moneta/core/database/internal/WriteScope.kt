package app.moneta.core.database.internal

import app.moneta.core.database.MonetaDatabase

/** Контекст одной записи: база, время начала действия и автор. */
internal class WriteScope(
    val database: MonetaDatabase,
    val now: Long,
    val authorId: String,
) {
    /**
     * Логируем, что запись [id] типа [type] изменилась ([change]) во время этого действия,
     * используя время начала действия.
     */
    fun logChange(type: EntityType, id: String, change: ChangeType) {
        // changedAt is the action's start time, so all entries from one write carry the same
        // timestamp.
        database.changeLogQueries.insert(
            entityType = type.name,
            entityId = id,
            changeType = change.name,
            changedAt = now,
        )
    }
}
