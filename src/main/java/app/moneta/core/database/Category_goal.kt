/*
 * Plain value row for a goal tied to one category by category_id.
 */
package app.moneta.core.database

/**
 * Only target_month and deleted_at may be null.
 */
data class Category_goal(
    val id: String,
    val category_id: String,
    val type: String,
    val amount: Long,
    val currency: String,
    val target_month: Long?,
    val created_at: Long,
    val updated_at: Long,
    val deleted_at: Long?,
    val author_id: String,
)
