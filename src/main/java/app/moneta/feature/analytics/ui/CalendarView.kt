/*
 * Describes what the calendar shows: either one month, with an optional chosen day and that day's
 * flows, or a whole year. Both variants carry the weekday report, so it is available whichever is
 * shown.
 */
package app.moneta.feature.analytics.ui

import app.moneta.core.analytics.FlowSelection
import app.moneta.core.analytics.report.CalendarMonth
import app.moneta.core.analytics.report.CalendarYear
import app.moneta.core.analytics.report.WeekdayReport
import kotlinx.datetime.LocalDate

sealed interface CalendarView {
    val weekdays: WeekdayReport

    /**
     * selected and dayFlows are null when nothing is chosen.
     */
    class Month(
        val month: CalendarMonth,
        val selected: LocalDate?,
        val dayFlows: FlowSelection?,
        override val weekdays: WeekdayReport,
    ) : CalendarView

    class Year(
        val year: CalendarYear,
        override val weekdays: WeekdayReport,
    ) : CalendarView
}
