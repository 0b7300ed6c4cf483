package app.moneta.feature.operations.entry.logic

/**
 * Режим поля категории, вычисляемый из типа операции и пары счетов.
 * [TransferOptional] покрывает перевод со счёта в бюджете на счёт вне бюджета — единственный
 * перевод, в котором категория допустима; в любом другом переводе поля категории нет.
 */
enum class CategoryMode { Expense, Income, TransferOptional, None }
