/*
 * Holds an account id with two Money amounts, expected and actual, for comparison.
 */
package app.moneta.imports.zenmoney.model

import app.moneta.core.model.account.AccountId
import app.moneta.core.model.money.Money

data class BalanceMismatch(
    val accountId: AccountId,
    val expected: Money,
    val actual: Money,
)
