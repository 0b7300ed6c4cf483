/*
 * Splits the book's active recurring patterns into shown and hidden lists by the input's hidden
 * keys, then reduces the shown list to counts and an irregular cost total.
 */
@file:JvmName("RecurringReportKt")

package app.moneta.core.analytics.report

import app.moneta.core.analytics.AnalyticsBook

fun AnalyticsBook.recurring(): RecurringReport {
    val active = patterns
        .filter { it.isActive && it.key !in input.hiddenPatterns }
        // Patterns without an annual cost sort last
        .sortedByDescending { it.annualCost?.amountMinor ?: Long.MIN_VALUE }
    // Hidden patterns stay in book order; only shown ones are sorted.
    val hiddenP = patterns.filter { it.isActive && it.key in input.hiddenPatterns }
    return RecurringReport(active, hiddenP, historyStart)
}

fun AnalyticsBook.recurringSummary(): RecurringSummary {
    val shown = recurring().patterns
    val irregular = shown.filter { !it.isRegular }
    // Irregular patterns without an annual cost add zero to the total.
    return RecurringSummary(
        shown.size,
        irregular.size,
        money(irregular.sumOf { it.annualCost?.amountMinor ?: 0L }),
        shown.count { it.priceChange != null },
    )
}
