package app.moneta.feature.currency.rates

import kotlinx.datetime.LocalDate

/** Состояние экрана курсов валют. */
data class CurrencyRatesState(
  val rows: List<CurrencyRateRow>,
  val refresh: RefreshStatus,
  /** Текущая дата. */
  val today: LocalDate,
)
