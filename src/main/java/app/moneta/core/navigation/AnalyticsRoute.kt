/*
 * Serializable singleton route with no arguments; equality holds across all references.
 */
package app.moneta.core.navigation

import kotlinx.serialization.Serializable

@Serializable data object AnalyticsRoute : Route
