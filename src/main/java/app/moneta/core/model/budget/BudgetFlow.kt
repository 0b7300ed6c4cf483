/*
 * Records an amount that flows in one month for an operation kind and direction, with an optional
 * category, and refuses non-positive amounts when built.
 */
package app.moneta.core.model.budget

import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.common.DomainException
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.OperationKind
import kotlinx.datetime.YearMonth

data class BudgetFlow(
    val month: YearMonth,
    val kind: OperationKind,
    val direction: FlowDirection,
    val categoryId: CategoryId?,
    val amount: Money
) {
    init {
        // Zero fails as well as negatives, so every BudgetFlow has amountMinor of at least 1.
        if (amount.amountMinor <= 0) {
            throw DomainException.InvalidInput("Flow amount must be positive")
        }
    }
}
