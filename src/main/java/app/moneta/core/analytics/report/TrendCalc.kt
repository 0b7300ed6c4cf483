/*
 * Pairs the month window with per-category trend rows keyed by category id.
 */
package app.moneta.core.analytics.report

import app.moneta.core.model.category.CategoryId

import kotlinx.datetime.YearMonth

internal class TrendCalc(val window: List<YearMonth>, val rows: Map<CategoryId, CategoryTrend>)
