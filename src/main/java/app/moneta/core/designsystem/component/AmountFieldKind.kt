/*
 * Three kinds an amount field can take: expense, income or neutral.
 */
package app.moneta.core.designsystem.component

enum class AmountFieldKind {
    Expense,
    Income,
    Neutral,
}
