/*
 * Sync destination without arguments; being a data object, a single shared instance exists.
 */
package app.moneta.core.navigation

import kotlinx.serialization.Serializable

@Serializable
data object SyncRoute : Route
