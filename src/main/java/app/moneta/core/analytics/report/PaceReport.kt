package app.moneta.core.analytics.report

import app.moneta.core.model.money.Money

import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth

/**
 * cumulative and baseCumulative share one index. baseThroughDay, baseDate and delta may be null,
 * so readers must handle a missing baseline.
 */
data class PaceReport(
    val month: YearMonth,
    val through: LocalDate,
    val elapsedRatio: Double,
    val spent: Money,
    val cumulative: List<Money>,
    val base: PaceBase,
    /** How many previous months fed [baseCumulative]. */
    val baseMonthsUsed: Int,
    /** Baseline curve, same indexing as [cumulative]. */
    val baseCumulative: List<Money>,
    /** The baseline at the matching day of month. */
    val baseThroughDay: Money?,
    val baseDate: LocalDate?,
    /** Standing against the baseline. */
    val delta: Delta?,
    val envelopes: List<EnvelopePace>,
)
