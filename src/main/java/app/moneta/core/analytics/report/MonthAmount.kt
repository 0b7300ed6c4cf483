/*
 * Pairs a calendar month with a money amount and a partial flag.
 */
package app.moneta.core.analytics.report

import app.moneta.core.model.money.Money

import kotlinx.datetime.YearMonth

data class MonthAmount(
    val month: YearMonth,
    val amount: Money,
    val isPartial: Boolean,
)
