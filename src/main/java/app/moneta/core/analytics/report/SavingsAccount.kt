package app.moneta.core.analytics.report

import app.moneta.core.model.account.AccountId
import app.moneta.core.model.money.Money

/** An account of the savings composition, balance at the date of the reserve report. */
data class SavingsAccount(
    val accountId: AccountId,
    val countInSavings: Boolean,
    val balance: Money,
    val amount: Money?,
)
