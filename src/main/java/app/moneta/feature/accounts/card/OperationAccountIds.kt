/*
 * Lists the accounts an operation touches.
 */
package app.moneta.feature.accounts.card

import app.moneta.core.model.account.AccountId
import app.moneta.core.model.operation.OperationDetails

/**
 * A transfer gives two ids, source first, then destination; an expense, income or debt gives its
 * single account.
 */
internal fun OperationDetails.accountIds(): List<AccountId> = when (this) {
    is OperationDetails.Expense   -> listOf(accountId)
    is OperationDetails.Income    -> listOf(accountId)
    is OperationDetails.Transfer  -> listOf(fromAccountId, toAccountId)
    is OperationDetails.Debt      -> listOf(accountId)
}
