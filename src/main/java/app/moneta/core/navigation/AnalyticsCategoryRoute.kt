/*
 * Serializable navigation route carrying a category id and an optional tag id, defaulting to null.
 */
package app.moneta.core.navigation

import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsCategoryRoute(
    val categoryId: String,
    val tagId: String? = null,
) : Route
