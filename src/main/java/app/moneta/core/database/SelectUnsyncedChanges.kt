/*
 * Row naming a changed entity, when it changed, and its seq.
 */
package app.moneta.core.database

data class SelectUnsyncedChanges(
    val entity_type: String,
    val entity_id: String,
    val changed_at: Long,
    val seq: Long,
)
