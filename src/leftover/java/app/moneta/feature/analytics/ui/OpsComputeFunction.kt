/*
 * Wraps computeOps as a function object over book, period and filter, so the computation can be
 * passed as a value.
 */
package app.moneta.feature.analytics.ui

import app.moneta.core.analytics.AnalyticsBook
import app.moneta.core.analytics.AnalyticsPeriod

/** Вычисление отчёта «Операции» — ссылка на [computeOps]. */
private class OpsComputeFunction : (AnalyticsBook, AnalyticsPeriod, OpsParams) -> OpsResult {
    override fun invoke(
        book: AnalyticsBook,
        period: AnalyticsPeriod,
        params: OpsParams,
    ): OpsResult = computeOps(book, period, params)
}
