package app.moneta.feature.analytics.ui

import app.moneta.core.analytics.report.TopKind

/** Параметры экрана Top: вид и исключение регулярных операций. */
internal data class TopParams(
    val kind: TopKind = TopKind.EXPENSES,
    val excludeRecurring: Boolean = false,
)
