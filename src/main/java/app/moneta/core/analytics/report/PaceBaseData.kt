package app.moneta.core.analytics.report

import kotlinx.datetime.LocalDate

/**
 * Private, so only code in this file can construct it.
 */
private class PaceBaseData(
    /** How many previous months contributed to the curve. */
    val monthsUsed: Int,
    /** The baseline cumulative curve. */
    val cumulative: List<Long>,
    val baseDate: LocalDate?,
)
