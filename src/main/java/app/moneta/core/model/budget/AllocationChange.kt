/*
 * Describes an amount for one category and month, with no id or record metadata; externalRef
 * defaults to null.
 */
package app.moneta.core.model.budget

import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.common.ExternalRef
import app.moneta.core.model.money.Money
import kotlinx.datetime.YearMonth

data class AllocationChange(
    val categoryId: CategoryId,
    val month: YearMonth,
    val amount: Money,
    val externalRef: ExternalRef? = null
)
