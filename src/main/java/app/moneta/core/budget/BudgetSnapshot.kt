package app.moneta.core.budget

/**
 * Sealed, so a when over NotConfigured and Ready is exhaustive without an else branch.
 */
sealed interface BudgetSnapshot {
    /** At least one of the required setup steps (main currency, start month) is missing. */
    data class NotConfigured(
        val missingMainCurrency: Boolean,
        val missingStartMonth: Boolean,
    ) : BudgetSnapshot

    /** Setup is complete; carries the budget month and its expected income. */
    data class Ready(
        val month: BudgetMonth,
        /** Expected income for the month; defaults to [ExpectedIncome.NONE]. */
        val expectedIncome: ExpectedIncome = ExpectedIncome.NONE,
    ) : BudgetSnapshot
}
