/*
 * Orders envelope plan-fact rows by months overspent, most first.
 */
package app.moneta.feature.analytics.ui

import app.moneta.core.analytics.report.EnvelopePlanFact
import kotlin.comparisons.compareValues

/** Сортировка по убыванию числа месяцев перерасхода. */
internal class PlanFactComparator<T : EnvelopePlanFact> : Comparator<T> {
    /**
     * Swapped arguments give descending order; a row with 3 months precedes one with 1.
     */
    override fun compare(a: T, b: T): Int =
        compareValues(b.overspentMonths, a.overspentMonths)
}
