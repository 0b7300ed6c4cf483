/*
 * Picker modes that choose which category kinds the category picker shows.
 */
package app.moneta.feature.operations.picker

internal enum class CategoryPickMode { Expense, Income, TransferOptional }
