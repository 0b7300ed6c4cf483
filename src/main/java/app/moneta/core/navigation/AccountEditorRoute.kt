/*
 * Serializable Route carrying an optional String accountId that defaults to null when omitted.
 */
package app.moneta.core.navigation

import kotlinx.serialization.Serializable

@Serializable data class AccountEditorRoute(val accountId: String? = null) : Route
