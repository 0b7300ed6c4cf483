package app.moneta.core.analytics.report

import app.moneta.core.analytics.AnalyticsWarning
import app.moneta.core.model.money.Money

import kotlinx.datetime.LocalDate

// --- Wealth ---------------------------------------------------------------

/** Wealth report. */
data class CapitalReport(
    val asOf: LocalDate,
    val total: Money,
    /** Change since the start of the current month. */
    val changeSinceMonthStart: Money,
    val changeOverWindow: Money,
    /** One point per month. */
    val points: List<CapitalPoint>,
    val composition: CapitalComposition,
    val warnings: List<AnalyticsWarning>,
)
