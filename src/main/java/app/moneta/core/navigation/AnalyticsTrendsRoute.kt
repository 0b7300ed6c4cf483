/*
 * Serializable singleton route; being a data object, it also gets a readable toString.
 */
package app.moneta.core.navigation

import kotlinx.serialization.Serializable

@Serializable data object AnalyticsTrendsRoute : Route
