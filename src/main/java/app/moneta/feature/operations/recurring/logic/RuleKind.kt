package app.moneta.feature.operations.recurring.logic

/** The kind of rule being entered. */
enum class RuleKind { Expense, Income, Transfer, Debt }
