/*
 * Argument-free serializable navigation route, declared as a data object so a single instance
 * exists.
 */
package app.moneta.core.navigation

import kotlinx.serialization.Serializable

@Serializable
data object AnalyticsIncomeExpenseRoute : Route
