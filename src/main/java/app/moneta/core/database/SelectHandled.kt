/*
 * Pairs a recurring operation id with a date in one result row.
 */
package app.moneta.core.database

data class SelectHandled(
    val recurring_operation_id: String,
    val date: Long,
)
