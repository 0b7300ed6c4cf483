/*
 * Key–value row whose value sits in value_, with author and timestamps.
 */
package app.moneta.core.database

data class Setting(
    val key: String,
    val value_: String,
    val created_at: Long,
    val updated_at: Long,
    val deleted_at: Long?,
    val author_id: String,
)
