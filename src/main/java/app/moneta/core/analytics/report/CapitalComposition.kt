package app.moneta.core.analytics.report

import app.moneta.core.model.money.Money

/** What the capital consists of, in plain terms. */
data class CapitalComposition(
    val budgetAccounts: BudgetAccountsPart,
    /** Accounts outside the budget. */
    val offBudget: List<AccountPart>,
    val debts: Money,
    val loans: List<AccountPart>,
)
