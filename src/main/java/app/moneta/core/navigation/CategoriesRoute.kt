package app.moneta.core.navigation

import kotlinx.serialization.Serializable

/**
 * Экран управления категориями.
 */
@Serializable
data object CategoriesRoute : Route
