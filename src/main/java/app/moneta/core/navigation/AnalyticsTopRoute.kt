/*
 * Serializable argument-free route object implementing Route, with no fields to encode.
 */
package app.moneta.core.navigation

import kotlinx.serialization.Serializable

@Serializable data object AnalyticsTopRoute : Route
