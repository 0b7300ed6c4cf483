/*
 * Immutable value giving one category's amount, share and operation count; delta is nullable.
 */
package app.moneta.core.analytics.report

import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.money.Money

public data class CategoryShare(
    val categoryId: CategoryId,
    val amount: Money,
    val share: Double,
    val operationCount: Int,
    val delta: Delta?,
)
