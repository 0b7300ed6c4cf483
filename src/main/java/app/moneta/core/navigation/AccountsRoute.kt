/*
 * Serializable Route with no arguments; as a data object it has one instance.
 */
package app.moneta.core.navigation

import kotlinx.serialization.Serializable

@Serializable data object AccountsRoute : Route
