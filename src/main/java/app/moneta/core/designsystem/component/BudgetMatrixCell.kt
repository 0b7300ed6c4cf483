/*
 * Holds one budget matrix cell: its text, fill fraction, over flag and partial flag, which
 * defaults to false.
 */
package app.moneta.core.designsystem.component

data class BudgetMatrixCell(val text: String, val fraction: Float, val over: Boolean, val partial: Boolean = false)
