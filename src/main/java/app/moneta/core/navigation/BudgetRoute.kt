/*
 * Serializable route carrying an optional month string.
 */
package app.moneta.core.navigation

import kotlinx.serialization.Serializable

/**
 * Month defaults to null; no format is checked here.
 */
@Serializable
data class BudgetRoute(val month: String? = null) : Route
