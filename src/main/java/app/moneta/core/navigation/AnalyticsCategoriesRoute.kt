/*
 * Serializable Route that carries no arguments, declared as a data object.
 */
package app.moneta.core.navigation

import kotlinx.serialization.Serializable

@Serializable data object AnalyticsCategoriesRoute : Route
