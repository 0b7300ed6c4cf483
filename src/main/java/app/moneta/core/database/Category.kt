/*
 * Plain value row for a category, with archived and is_system held as Long rather than Boolean.
 */
package app.moneta.core.database

/**
 * Equality compares every field, timestamps included.
 */
data class Category(
    val id: String,
    val parent_id: String?,
    val name: String,
    val kind: String,
    val archived: Long,
    val is_system: Long,
    val color: Long?,
    val icon: String?,
    val external_source: String?,
    val external_id: String?,
    val created_at: Long,
    val updated_at: Long,
    val deleted_at: Long?,
    val author_id: String,
)
