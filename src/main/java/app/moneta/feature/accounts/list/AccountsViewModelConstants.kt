/*
 * Constants: a millisecond timeout, a USD currency code and the earliest balance date.
 */
package app.moneta.feature.accounts.list

import app.moneta.core.model.money.CurrencyCode
import kotlinx.datetime.LocalDate

/**
 * 5_000 milliseconds is five seconds.
 */
internal const val STOP_TIMEOUT_MILLIS = 5_000L

internal val WATCHED_CURRENCY = CurrencyCode("USD")

/** Earliest date used for balances. */
internal val EARLIEST = LocalDate(1900, 1, 1)
