package app.moneta.core.analytics.report

import app.moneta.core.model.account.AccountId
import app.moneta.core.model.money.Money

/** Одна раскладка частей: счёт + его остаток + часть суммы на нём. */
data class AccountPart(val accountId: AccountId, val balance: Money, val amount: Money)
