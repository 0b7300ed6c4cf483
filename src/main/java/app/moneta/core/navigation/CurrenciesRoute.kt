package app.moneta.core.navigation

import kotlinx.serialization.Serializable

/**
 * Экран управления валютами.
 */
@Serializable
data object CurrenciesRoute : Route
