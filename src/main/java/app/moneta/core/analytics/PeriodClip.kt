package app.moneta.core.analytics

import kotlinx.datetime.LocalDate

/**
 * How an [AnalyticsPeriod] relates to "today": [through] is the clipped end (capped
 * at both the period end and today); [isPartial] is true when the period ends after
 * today. A period that starts after today is [isFuture].
 */
data class PeriodClip(
    val period: AnalyticsPeriod,
    val through: LocalDate,
    val isPartial: Boolean,
    val isFuture: Boolean,
    /** Days inside the period so far: `from..through`, 0 when future. */
    val elapsedDays: Int,
    /** Total days in the period: `from..to`. */
    val totalDays: Int,
)
