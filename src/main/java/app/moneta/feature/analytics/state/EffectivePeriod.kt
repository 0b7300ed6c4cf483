@file:JvmName("ReportViewModelKt")

package app.moneta.feature.analytics.state

import app.moneta.core.analytics.AnalyticsBook
import app.moneta.core.analytics.AnalyticsPeriod
import kotlinx.datetime.yearMonth

// Falls back to the current month when nothing is chosen or the chosen period starts after today.
internal fun effectivePeriod(chosen: AnalyticsPeriod?, book: AnalyticsBook): AnalyticsPeriod =
    if (chosen == null || chosen.from > book.today)
        /**
         * For example, today in March gives that year's March. A period starting exactly today is
         * kept, not replaced.
         */
        AnalyticsPeriod.Month(book.today.yearMonth)
    else chosen
