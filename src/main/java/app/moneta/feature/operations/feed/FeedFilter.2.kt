package app.moneta.feature.operations.feed

import app.moneta.core.model.account.AccountId
import app.moneta.core.model.operation.Operation
import app.moneta.core.model.operation.OperationDetails
import kotlin.uuid.Uuid

/** Category id of this feed row, across every operation kind. */
fun Operation.categoryId(): Uuid = details.categoryId()

fun OperationDetails.categoryId(): Uuid = when (this) {
    is OperationDetails.Expense -> categoryId
    is OperationDetails.Income -> categoryId
    is OperationDetails.Transfer -> categoryId
    is OperationDetails.Debt -> categoryId
}

/** All accounts a feed row touches — both sides of a transfer, the single account otherwise. */
fun OperationDetails.accountIds(): List<AccountId> = when (this) {
    is OperationDetails.Expense -> listOf(accountId)
    is OperationDetails.Income -> listOf(accountId)
    is OperationDetails.Transfer -> listOf(fromAccountId, toAccountId)
    is OperationDetails.Debt -> listOf(accountId)
}

/**
 * The first [limit] operations, extended to include the rest of the last included day.
 * Operations are expected to be ordered by date descending, so the cut-off is the date of
 * the entry at position [limit].
 */
fun firstDays(operations: List<Operation>, limit: Int): List<Operation> {
    if (operations.size <= limit) return operations
    // Index limit - 1 is the last row inside the limit. Example: limit 3 with dates 5, 5, 4, 4, 3
    // gives a cut-off of 4 and returns four rows.
    val cutOff = operations[limit - 1].date
    // Relies on descending order: it stops at the first row older than the cut-off, so same-day
    // rows past the limit are kept.
    return operations.takeWhile { it.date >= cutOff }
}
