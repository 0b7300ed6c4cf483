package app.moneta.core.navigation

import kotlinx.serialization.Serializable

/**
 * Route to the debt details of a single person, identified by [payeeId].
 */
@Serializable
data class DebtPersonRoute(val payeeId: String) : Route
