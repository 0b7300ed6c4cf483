/*
 * Serializable route carrying a category identifier and a base string.
 */
package app.moneta.core.navigation

import kotlinx.serialization.Serializable

/**
 * Base is an unchecked string; callers omitting it get the default.
 */
@Serializable
data class AnalyticsWhyRoute(val categoryId: String, val base: String = "AVERAGE_3") : Route
