/*
 * Singleton serializable Route with no arguments; its data object toString returns its name.
 */
package app.moneta.core.navigation

import kotlinx.serialization.Serializable

@Serializable
data object OperationsRoute : Route
