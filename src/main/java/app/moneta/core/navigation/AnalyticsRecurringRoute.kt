/*
 * Serializable argument-free route object; every instance is the same singleton.
 */
package app.moneta.core.navigation

import kotlinx.serialization.Serializable

@Serializable data object AnalyticsRecurringRoute : Route
