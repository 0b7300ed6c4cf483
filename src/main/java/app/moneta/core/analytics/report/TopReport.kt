package app.moneta.core.analytics.report

import app.moneta.core.analytics.PeriodClip
import app.moneta.core.model.money.Money

/**
 * total ignores limit and excludeRecurring, while topSum covers only the shown rows.
 */
public data class TopReport(
    val clip: PeriodClip,
    /** Всего расходов либо доходов по условиям свертки. */
    val total: Money,
    /** Сумма показанных — «топ-N это X% всех трат». */
    val topSum: Money,
    val rows: List<TopOperation>,
)
