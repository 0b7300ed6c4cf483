package app.moneta.core.analytics.report

import app.moneta.core.analytics.AnalyticsFlow

/**
 * rank starts at 1 and follows the report's sort order.
 */
public data class TopOperation(
    val rank: Int,
    val flow: AnalyticsFlow,
    /** Доля в «всего» ТОЙ ЖЕ свертки; всего = 0 — делить не на что. */
    val share: Double?,
)
