/*
 * Immutable per-category report value for one clipped period; equality covers every field, and
 * delta, shareOfAll, average3 and trend are nullable.
 */
package app.moneta.core.analytics.report

import app.moneta.core.analytics.PeriodClip
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.money.Money

public data class CategoryDetail(
    val categoryId: CategoryId,
    val clip: PeriodClip,
    val amount: Money,
    val delta: Delta?,
    val shareOfAll: Double?,
    val operationCount: Int,
    val months: List<MonthAmount>,
    val average3: Money?,
    val trend: CategoryTrend?,
    val subcategories: List<SubcategoryShare>,
)
