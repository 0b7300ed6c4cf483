/*
 * Settings destination carrying no arguments, declared as one serializable data object
 * implementing Route.
 */
package app.moneta.core.navigation

import kotlinx.serialization.Serializable

@Serializable
data object SettingsRoute : Route
