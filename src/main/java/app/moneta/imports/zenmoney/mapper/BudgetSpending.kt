package app.moneta.imports.zenmoney.mapper

import app.moneta.core.model.money.CurrencyCode
import app.moneta.imports.zenmoney.model.MappedOperation

/**
 * The imported operations and account context that budget spending is computed from.
 */
class BudgetSpending(
    val operations: List<MappedOperation>,
    val budgetAccountIds: Set<String>,
    val accountCurrency: Map<String, CurrencyCode>,
    val expenseCategoryZenIds: Set<String>,
)
