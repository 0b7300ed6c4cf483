/*
 * Holds immutable screen state: a currency code, today's date, a rate list and an optional notice;
 * as a data class, its equality compares all four.
 */
package app.moneta.feature.currency.history

import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.rate.ExchangeRate

import kotlinx.datetime.LocalDate

data class CurrencyHistoryState(
    val currency: CurrencyCode,
    val today: LocalDate,
    val rates: List<ExchangeRate>,
    val notice: HistoryNotice?,
)
