package app.moneta.core.designsystem.component

import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth

/** A calendar period: a month, a quarter, a year or an explicit date range. */
sealed interface PeriodPick {
    data class Month(val month: YearMonth) : PeriodPick
    data class Quarter(val year: Int, val quarter: Int) : PeriodPick
    data class Year(val year: Int) : PeriodPick
    /**
     * Both ends are inclusive; rangeWithFrom and rangeWithTo keep from no later than to.
     */
    data class Range(val from: LocalDate, val to: LocalDate) : PeriodPick
}
