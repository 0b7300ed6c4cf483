/*
 * Holds one currency's debt balance line prepared for display.
 */
package app.moneta.feature.debts.logic

import app.moneta.core.model.money.Money

data class DebtBalanceUi(
    val title: String,
    val amount: Money,
    val details: String?,
)
