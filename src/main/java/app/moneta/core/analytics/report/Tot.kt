/*
 * Mutable running totals of income, net expense and savings movements, starting at zero.
 */
package app.moneta.core.analytics.report

internal class Tot(
    var income: Long = 0,
    var expenseNet: Long = 0,
    var savingsOut: Long = 0,
    var savingsBack: Long = 0,
)
