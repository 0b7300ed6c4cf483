package app.moneta.feature.analytics.state

import app.moneta.core.analytics.AnalyticsBook
import app.moneta.core.analytics.AnalyticsPeriod
import app.moneta.core.analytics.PeriodClip
import kotlinx.datetime.LocalDate

/**
 * Данные готового отчёта: снимок, выбранный период, его границы, имена для подписей и сам отчёт.
 */
class ReportData<T>(
    val book: AnalyticsBook,
    val period: AnalyticsPeriod,
    val clip: PeriodClip,
    val refs: AnalyticsRefs,
    val report: T,
) {
    /**
     * Reads through to the snapshot, so it always matches book.today.
     */
    val today: LocalDate get() = book.today
}
