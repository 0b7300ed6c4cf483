/*
 * Plain data row for one account, where every column is a String or Long and the term, external,
 * deletion, bank and payment-system columns may be null.
 */
package app.moneta.core.database

/**
 * As a data class, rows with equal columns compare equal, and copy() builds edited rows.
 */
data class Account(
    val id: String,
    val name: String,
    val type: String,
    val currency: String,
    val in_budget: Long,
    val archived: Long,
    val start_balance: Long,
    val start_date: Long,
    val terms_interest_rate: Long?,
    val terms_start_date: Long?,
    val terms_period_count: Long?,
    val terms_period_unit: String?,
    val terms_capitalization: Long?,
    val terms_payoff_step: Long?,
    val terms_payoff_unit: String?,
    val external_source: String?,
    val external_id: String?,
    val created_at: Long,
    val updated_at: Long,
    val deleted_at: Long?,
    val author_id: String,
    val rate_bank: String?,
    val payment_system: String?,
    val count_in_savings: Long,
)
