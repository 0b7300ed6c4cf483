package app.moneta.core.model.account

import app.moneta.core.model.money.Money

/** An account's current balance. */
data class AccountBalance(
    val accountId: AccountId,
    val balance: Money,
)
