/*
 * Serializable destination without arguments; as a data object it has exactly one instance.
 */
package app.moneta.core.navigation

import kotlinx.serialization.Serializable

@Serializable
data object RecurringRoute : Route
