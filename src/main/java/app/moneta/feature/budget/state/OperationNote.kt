package app.moneta.feature.budget.state

import app.moneta.core.model.account.AccountId
import app.moneta.core.model.money.Money

/**
 * Per-operation details: a payee/comment for a spend, or a direction for transfers.
 */
data class OperationNote(
    val payee: String?,
    val comment: String?,
    val transferFrom: AccountId?,
    val transferTo: AccountId?,
    /** The purchase amount, when one is recorded. */
    val purchase: Money? = null,
    /** The account the operation belongs to, when one is recorded. */
    val accountId: AccountId? = null,
)
