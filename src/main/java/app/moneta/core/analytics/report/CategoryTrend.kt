/*
 * Immutable value describing one category's trend over a monthly series; as a data class, equality
 * compares every field, including the series list.
 */
package app.moneta.core.analytics.report

import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.money.Money

public data class CategoryTrend(
    val categoryId: CategoryId,
    val direction: TrendDirection,
    val slopePerMonth: Money,
    val average: Money,
    val slopeToAverage: Double,
    val streakMonths: Int,
    val series: List<MonthAmount>,
    val trendStart: Money,
    val trendEnd: Money,
)
