/*
 * Serializable navigation route with no arguments; as a data object, one instance serves every
 * use.
 */
package app.moneta.core.navigation

import kotlinx.serialization.Serializable

@Serializable
data object AnalyticsCompareRoute : Route
