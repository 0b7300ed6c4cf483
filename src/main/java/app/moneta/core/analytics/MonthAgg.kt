package app.moneta.core.analytics

import app.moneta.core.model.category.CategoryId

import kotlinx.datetime.YearMonth

/**
 * Mutable per-month aggregations. [dailyExpense] has one slot per day of [month].
 */
internal class MonthAgg(val month: YearMonth) {
    var expenseNet: Long = 0
    var income: Long = 0
    var savingsOut: Long = 0
    var savingsBack: Long = 0

    val expenseByCategory = HashMap<CategoryId, Long>()
    val expenseByTop = HashMap<CategoryId, Long>()
    val expenseCountByCategory = HashMap<CategoryId, Int>()
    /**
     * Length is the month's day count, e.g. 29 for a leap-year February, so it always matches
     * [month].
     */
    val dailyExpense = LongArray(month.lastDay.day)

    /** Savings moved out minus savings moved back. */
    val savingsNet: Long get() = savingsOut - savingsBack

    val flows = ArrayList<AnalyticsFlow>()
}
