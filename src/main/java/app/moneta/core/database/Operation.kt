/*
 * Holds one operation record as an immutable value, with separate optional outcome and income
 * sides, optional links and notes, timestamps and the author id.
 */
package app.moneta.core.database

/**
 * The outcome and income fields are all nullable and nothing here checks them, so a value may
 * carry one side, both or neither; equality compares every field.
 */
data class Operation(
    val id: String,
    val kind: String,
    val date: Long,
    val outcome_account_id: String?,
    val outcome_amount: Long?,
    val income_account_id: String?,
    val income_amount: Long?,
    val category_id: String?,
    val payee_id: String?,
    val comment: String?,
    val recurring_operation_id: String?,
    val original_payee: String?,
    val external_source: String?,
    val external_id: String?,
    val created_at: Long,
    val updated_at: Long,
    val deleted_at: Long?,
    val author_id: String,
    val original_amount: Long?,
    val original_currency: String?,
    val conversion_source: String?,
)
