package app.moneta.core.navigation

import kotlinx.serialization.Serializable

/**
 * Экран курсов выбранной валюты.
 * @property currencyCode код выбранной валюты.
 */
@Serializable
data class CurrencyRatesRoute(
    val currencyCode: String,
) : Route
