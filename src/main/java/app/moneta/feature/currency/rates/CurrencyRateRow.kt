package app.moneta.feature.currency.rates

import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.rate.ExchangeRate

/**
 * Data class, so rows with the same currency and rate compare equal.
 */
data class CurrencyRateRow(
  val currency: CurrencyCode,
  /** Курс к драму; может отсутствовать. */
  val rate: ExchangeRate?,
)
