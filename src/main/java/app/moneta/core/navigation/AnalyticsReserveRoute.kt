/*
 * Serializable argument-free route object, so it carries no state between uses.
 */
package app.moneta.core.navigation

import kotlinx.serialization.Serializable

@Serializable data object AnalyticsReserveRoute : Route
