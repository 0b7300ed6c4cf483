package app.moneta.core.navigation

import kotlinx.serialization.Serializable

/** Детализация темпа по категории в аналитике. */
@Serializable
data class AnalyticsPaceRoute(
    val categoryId: String? = null,
) : Route
