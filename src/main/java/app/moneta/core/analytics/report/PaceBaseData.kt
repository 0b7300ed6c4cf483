package app.moneta.core.analytics.report

import kotlinx.datetime.LocalDate

/**
 * The reference curve that [pace] and [envelopePace] compare against.
 */
internal class PaceBaseData(
    /** How many previous months contributed to the curve. */
    val monthsUsed: Int,
    /** The baseline cumulative curve. */
    val cumulative: List<Long>,
    val baseDate: LocalDate?,
)
