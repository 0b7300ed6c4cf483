/*
 * Serializable Route without parameters, declared as a data object singleton.
 */
package app.moneta.core.navigation

import kotlinx.serialization.Serializable

@Serializable data object AnalyticsCapitalRoute : Route
