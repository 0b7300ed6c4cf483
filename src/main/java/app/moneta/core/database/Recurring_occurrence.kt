/*
 * Holds one recurring_occurrence row, with its fields in the column order that selectByKey and
 * insert use.
 */
package app.moneta.core.database

data class Recurring_occurrence(
    val id: String,
    val recurring_operation_id: String,
    val date: Long,
    val state: String,
    val operation_id: String?,
    val created_at: Long,
    val updated_at: Long,
    val deleted_at: Long?,
    val author_id: String,
)
