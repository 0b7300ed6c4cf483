package app.moneta.core.analytics.report

/** Период повторения серии. */
enum class RecurrencePeriod { WEEK, MONTH, YEAR }
