/*
 * Holds one repeating operation: optional outcome and income sides, a schedule built from
 * start_date, interval_unit and interval_step, plus created, updated and deleted fields.
 */
package app.moneta.core.database

/**
 * Data-class equality and copy span all twenty-three properties.
 */
data class Recurring_operation(
    val id: String,
    val kind: String,
    val outcome_account_id: String?,
    val outcome_amount: Long?,
    val income_account_id: String?,
    val income_amount: Long?,
    val category_id: String?,
    val payee_id: String?,
    val comment: String?,
    val start_date: Long,
    val end_date: Long?,
    val interval_unit: String,
    val interval_step: Long,
    val external_source: String?,
    val external_id: String?,
    val created_at: Long,
    val updated_at: Long,
    val deleted_at: Long?,
    val author_id: String,
    val weekdays: String?,
    val month_day: Long?,
    val occurrence_count: Long?,
    val track_from: Long?,
)
