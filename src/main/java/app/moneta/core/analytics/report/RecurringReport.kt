/*
 * Holds shown patterns, hidden ones and the history start date.
 */
package app.moneta.core.analytics.report

import kotlinx.datetime.LocalDate

data class RecurringReport(
    val patterns: List<RecurringPattern>,
    val hidden: List<RecurringPattern>,
    val historyStart: LocalDate?,
)
