/*
 * Plain value row for a category's amount in one month and currency.
 */
package app.moneta.core.database

/**
 * Only the external fields and deleted_at are nullable.
 */
data class Budget_allocation(
    val id: String,
    val category_id: String,
    val month: Long,
    val amount: Long,
    val currency: String,
    val external_source: String?,
    val external_id: String?,
    val created_at: Long,
    val updated_at: Long,
    val deleted_at: Long?,
    val author_id: String,
)
