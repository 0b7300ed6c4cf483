/*
 * Checks the analytics period helpers without the UI. It covers whether the bar may step forward
 * or back, the label each period kind gets, and that turning a period into a picker value and back
 * yields the same period.
 */
package app.moneta.feature.analytics

import app.moneta.core.analytics.AnalyticsPeriod
import app.moneta.feature.analytics.state.canGoNext
import app.moneta.feature.analytics.state.canGoPrevious
import app.moneta.feature.analytics.state.label
import app.moneta.feature.analytics.state.toPeriod
import app.moneta.feature.analytics.state.toPick
import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Test

/** The period bar's rules: how far it steps, what it names, and the picker's round trip. */
class PeriodRulesTest {
    @Test fun stepsStopAtTodayAndAtTheStartOfHistory() {
        val march = AnalyticsPeriod.Month(YearMonth(2025, 3))
        val today = LocalDate(2025, 3, 15)
        // March contains today, so there is no later step; February can still move forward to
        // March.
        assertEquals(false, march.canGoNext(today))
        assertEquals(true, march.shift(-1).canGoNext(today))
        // The argument marks where history begins: 28 February lets March step back, 1 March does
        // not, and null never does.
        assertEquals(true, march.canGoPrevious(LocalDate(2025, 2, 28)))
        assertEquals(false, march.canGoPrevious(LocalDate(2025, 3, 1)))
        assertEquals(false, march.canGoPrevious(null))
    }

    @Test fun eachKindIsNamedAndSurvivesThePicker() {
        val periods = listOf(
            AnalyticsPeriod.Month(YearMonth(2025, 3)) to "Март 2025",
            AnalyticsPeriod.Quarter(2025, 4) to "IV квартал 2025",
            AnalyticsPeriod.Year(2025) to "2025",
            AnalyticsPeriod.Custom(LocalDate(2024, 12, 5), LocalDate(2025, 2, 7)) to "5 дек 2024 – 7 фев 2025",
        )
        for ((period, name) in periods) {
            assertEquals(name, period.label())
            // The round trip must keep every kind intact, including a custom range spanning a year
            // boundary.
            assertEquals(period, period.toPick().toPeriod())
        }
    }
}
