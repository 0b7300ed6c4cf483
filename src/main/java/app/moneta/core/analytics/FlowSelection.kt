package app.moneta.core.analytics

import app.moneta.core.model.money.Money

/** Selected flows with their total and count. */
data class FlowSelection(val flows: List<AnalyticsFlow>, val total: Money, val count: Int)
