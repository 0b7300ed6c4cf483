/*
 * Argument-free serializable Route declared as a single data object instance.
 */
package app.moneta.core.navigation

import kotlinx.serialization.Serializable

@Serializable data object AnalyticsCalendarRoute : Route
