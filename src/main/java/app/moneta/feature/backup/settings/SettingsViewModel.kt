package app.moneta.feature.backup.settings

import app.moneta.core.model.money.CurrencyCode

/**
 * Same code as the first entry of ALWAYS_OFFERED, built from the same string.
 */
internal val AMD = CurrencyCode("AMD")

/**
 * Currencies always offered when setting the main currency.
 */
internal val ALWAYS_OFFERED = listOf("AMD", "USD", "EUR", "RUB").map(::CurrencyCode)
