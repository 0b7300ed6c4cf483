package app.moneta.core.navigation

import kotlinx.serialization.Serializable

/**
 * Route to the Debts ledger screen.
 */
@Serializable
data object DebtsRoute : Route
