/*
 * Gives Russian month names in several grammatical cases by indexing lists with the month's
 * ordinal, where January is 0. Each list must hold twelve entries in calendar order.
 */
package app.moneta.feature.analytics.state

import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth

internal object RuMonths {
    fun nominative(month: YearMonth): String = monthsNominative[month.month.ordinal]

    fun lowerNominative(month: YearMonth): String = nominative(month).lowercase()

    fun genitive(month: YearMonth): String = monthsGenitive[month.month.ordinal]

    fun short(month: YearMonth): String = monthsShort[month.month.ordinal]

    fun prepositional(month: YearMonth): String = monthsPrepositional[month.month.ordinal]

    /**
     * The day number is not zero-padded, so day 5 gives "5" followed by the genitive name.
     */
    fun day(date: LocalDate): String = "${date.day} ${monthsGenitive[date.month.ordinal]}"

    fun shortDay(date: LocalDate): String = "${date.day} ${monthsShort[date.month.ordinal]}"

    /**
     * Months in the same year give two lowercased nominative names without a year. Different years
     * give short names, each followed by its year.
     */
    fun range(from: YearMonth, to: YearMonth): String =
        if (from.year == to.year) {
            "${lowerNominative(from)} – ${lowerNominative(to)}"
        } else {
            "${short(from)} ${from.year} – ${short(to)} ${to.year}"
        }
}
