package app.moneta.core.navigation

import kotlinx.serialization.Serializable

/**
 * Route into the Debts ledger, optionally carrying a payee and a debt kind
 * to preselect. Both are omitted from the serialized form when null.
 */
@Serializable
data class DebtEntryRoute(
    val payeeId: String? = null,
    val kind: String? = null,
) : Route
