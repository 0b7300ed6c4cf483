package app.moneta.feature.operations.entry.logic

/** Вид записи. */
enum class EntryKind { Expense, Income, Transfer }
