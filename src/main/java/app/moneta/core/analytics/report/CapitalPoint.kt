package app.moneta.core.analytics.report

import app.moneta.core.model.money.Money

import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth

/** Capital for a month. */
data class CapitalPoint(
    val month: YearMonth,
    val date: LocalDate,
    val total: Money,
    val change: Money,
)
