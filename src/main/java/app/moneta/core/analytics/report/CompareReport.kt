package app.moneta.core.analytics.report

import app.moneta.core.analytics.PeriodClip
import app.moneta.core.model.money.Money

/** result of comparing a period against a base. */
public data class CompareReport(
    val clip: PeriodClip,
    val base: ComparisonBase,
    val baseAvailable: Boolean,
    val current: Money,
    /** base total; `null` if not computable. */
    val baseAmount: Money?,
    val delta: Delta?,
    /** categories whose expenses increased vs the base. */
    val increased: List<CategoryDelta>,
    /** categories whose expenses decreased vs the base. */
    val decreased: List<CategoryDelta>
)
