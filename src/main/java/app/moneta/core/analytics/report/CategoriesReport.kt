package app.moneta.core.analytics.report

import app.moneta.core.analytics.PeriodClip
import app.moneta.core.model.money.Money

/**
 * Category shares over [clip], with totals set against [base] where those are present.
 */
public data class CategoriesReport(
    val clip: PeriodClip,
    val base: ComparisonBase,
    val baseAvailable: Boolean,
    val total: Money,
    val baseTotal: Money?,
    val totalDelta: Delta?,
    val rows: List<CategoryShare>,
)
