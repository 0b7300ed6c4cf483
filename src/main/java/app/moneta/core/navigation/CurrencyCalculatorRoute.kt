package app.moneta.core.navigation

import kotlinx.serialization.Serializable

/**
 * Калькулятор конвертации валют.
 */
@Serializable
data object CurrencyCalculatorRoute : Route
