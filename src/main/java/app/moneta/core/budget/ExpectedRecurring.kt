package app.moneta.core.budget

import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.money.Money
import app.moneta.core.model.recurring.RecurringOperationId
import kotlinx.datetime.LocalDate

/**
 * An expected recurring occurrence: the category it counts toward, its date and its amount.
 */
public data class ExpectedRecurring(
    public val recurringOperationId: RecurringOperationId,
    public val categoryId: CategoryId,
    public val date: LocalDate,
    public val amount: Money,
)
