/*
 * Bundles two DebtGroupUi groups, a list of settled rows and a set of currency codes.
 */
package app.moneta.feature.debts.logic

import app.moneta.core.model.money.CurrencyCode

data class DebtsContent(
    val owedToMe: DebtGroupUi,
    val iOwe: DebtGroupUi,
    val settled: List<DebtRowUi>,
    val missingRates: Set<CurrencyCode>,
)
