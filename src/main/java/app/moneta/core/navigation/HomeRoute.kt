package app.moneta.core.navigation

import kotlinx.serialization.Serializable

/**
 * Route to the Home screen.
 */
@Serializable
data object HomeRoute : Route
