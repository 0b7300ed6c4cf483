package app.moneta.core.analytics.report

import app.moneta.core.analytics.AnalyticsBook
import app.moneta.core.analytics.AnalyticsPeriod
import app.moneta.core.analytics.clip

/**
 * Главный экран аналитики: все блоки одним снимком на одну дату.
 */
public fun AnalyticsBook.summary(period: AnalyticsPeriod): AnalyticsSummary = AnalyticsSummary(
    clip = period.clip(today),
    isEmpty = isEmpty,
    pace = pace(period),
    trends = trends(period),
    categories = categories(period),
    incomeExpense = incomeExpense(period),
    capital = capital(period),
    planFact = planFact(period),
    compare = compare(period, ComparisonBase.PREVIOUS),
    recurring = recurringSummary(),
    top = top(period, limit = 3),
    calendar = calendarMonth(period.lastMonth),
    weekdays = weekdays(period),
    reserve = reserve(period),
)
