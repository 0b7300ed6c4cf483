/*
 * Holds one tag record as immutable values; equality and hashing compare every field.
 */
package app.moneta.core.database

data class Tag(
    val id: String,
    val name: String,
    val archived: Long,
    val external_source: String?,
    val external_id: String?,
    val created_at: Long,
    val updated_at: Long,
    val deleted_at: Long?,
    val author_id: String
)
