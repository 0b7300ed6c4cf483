/*
 * Argument-free serializable route; as a data object, all its references compare equal.
 */
package app.moneta.core.navigation

import kotlinx.serialization.Serializable

@Serializable
data object ImportRoute : Route
