/*
 * Holds a total, budget count and amount, off-budget and loan account parts, debts and warnings.
 */
package app.moneta.core.analytics.report

import app.moneta.core.analytics.AnalyticsWarning

internal class Snapshot(
    val total: Long,
    val budgetCount: Int,
    val budgetAmount: Long,
    val offBudget: List<AccountPart>,
    val debts: Long,
    val loans: List<AccountPart>,
    val warnings: List<AnalyticsWarning>
)
