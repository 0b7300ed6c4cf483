package app.moneta.feature.budget.state

import app.moneta.core.model.account.AccountId
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.operation.OperationId
import app.moneta.core.model.recurring.RecurringOperationId

/**
 * Display names for the categories and accounts a budget refers to, and notes for its operations and
 * recurring operations.
 */
data class BudgetNames(
    val categories: Map<CategoryId, String>,
    val accounts: Map<AccountId, String>,
    val operations: Map<OperationId, OperationNote> = emptyMap(),
    val recurring: Map<RecurringOperationId, OperationNote> = emptyMap(),
)
