package app.moneta.core.analytics.report

import app.moneta.core.model.money.Money

/** Lines of the income/expense statement. */
data class IncomeExpense(
    val income: Money,
    val expense: Money,
    /** Transfers to savings, shown as a separate line from [expense]. */
    val savingsTransfers: Money,
    val savings: Money,
    /** Savings rate; null when it is undefined. */
    val savingsRate: Double?,
)
