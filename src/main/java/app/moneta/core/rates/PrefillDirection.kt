/*
 * Tells AmountPrefill.prefill whether the operation being entered is an expense or an income.
 */
package app.moneta.core.rates

public enum class PrefillDirection { EXPENSE, INCOME }
