/*
 * Orders category deltas so that the biggest change in either direction comes first.
 */
package app.moneta.feature.analytics.ui

import app.moneta.core.analytics.report.CategoryDelta
import kotlin.comparisons.compareValues
import kotlin.math.abs

/**
 * Сортировка по убыванию модуля изменения.
 */
internal class CompareCardComparator<T : CategoryDelta> : Comparator<T> {
    /**
     * Passing b before a gives descending order, so a diff of −500 sorts ahead of 300.
     */
    override fun compare(a: T, b: T): Int =
        compareValues(abs(b.delta.diff.amountMinor), abs(a.delta.diff.amountMinor))
}
