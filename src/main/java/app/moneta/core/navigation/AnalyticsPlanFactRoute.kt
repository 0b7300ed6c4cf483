package app.moneta.core.navigation

import kotlinx.serialization.Serializable

/** «План и факт» в аналитике. */
@Serializable
data object AnalyticsPlanFactRoute : Route
