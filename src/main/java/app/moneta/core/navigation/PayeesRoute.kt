/*
 * Argument-free Route; @Serializable generates a kotlinx.serialization serializer for this
 * singleton object.
 */
package app.moneta.core.navigation

import kotlinx.serialization.Serializable

@Serializable
data object PayeesRoute : Route
