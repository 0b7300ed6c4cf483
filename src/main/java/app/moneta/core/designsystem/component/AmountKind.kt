/*
 * Six amount kinds; Amount maps each one to a sign and a color.
 */
package app.moneta.core.designsystem.component

enum class AmountKind {
    Expense,
    Income,
    Transfer,
    PlannedExpense,
    PlannedIncome,
    Balance,
}
