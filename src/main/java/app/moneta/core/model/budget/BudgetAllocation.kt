/*
 * Stores a category's amount for one month with its typed id, external reference and record
 * metadata; externalRef has no default here.
 */
package app.moneta.core.model.budget

import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.common.ExternalRef
import app.moneta.core.model.common.RecordMeta
import app.moneta.core.model.money.Money
import kotlinx.datetime.YearMonth

data class BudgetAllocation(
    val id: BudgetAllocationId,
    val categoryId: CategoryId,
    val month: YearMonth,
    val amount: Money,
    val externalRef: ExternalRef?,
    val meta: RecordMeta
)
