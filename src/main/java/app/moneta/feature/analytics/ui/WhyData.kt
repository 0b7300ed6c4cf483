package app.moneta.feature.analytics.ui

import app.moneta.core.analytics.report.WhyReport
import app.moneta.core.model.payee.PayeeId

/** Данные экрана why: сам отчёт и счётчики по получателям. */
internal class WhyData(
    val report: WhyReport?,
    val payeeCounts: Map<PayeeId, Int>,
)
