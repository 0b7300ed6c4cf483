/*
 * Pairs a total amount with a list of debt rows for display.
 */
package app.moneta.feature.debts.logic

import app.moneta.core.model.money.Money

data class DebtGroupUi(
    val total: Money,
    val rows: List<DebtRowUi>,
)
