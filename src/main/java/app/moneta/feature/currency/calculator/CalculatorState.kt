package app.moneta.feature.currency.calculator

import app.moneta.core.model.money.CurrencyCode
import kotlinx.datetime.LocalDate

/**
 * Calculator screen state.
 *
 * @property source the source currency.
 * @property sourceLabel the preview line.
 * @property valueText the large readout.
 * @property expressionText the in-flight expression; `null` when idle.
 * @property rateDate date of the rates, or null.
 * @property today reference date used to render the rate-date label.
 * @property rows one entry per currency.
 * @property loading whether the rates load is in flight.
 */
data class CalculatorState(
    val source: CurrencyCode,
    val sourceLabel: String,
    val sourceSign: String,
    val valueText: String,
    val expressionText: String?,
    val rateDate: LocalDate?,
    val today: LocalDate,
    val rows: List<CalcRow>,
    val loading: Boolean = false,
    /** Where the factors come from. */
    val rateSource: CalcRateSource = CalcRateSource.Cba,
    /** Picker rows. */
    val sourceOptions: List<CalcSourceOptionUi> = emptyList(),
    /** Current source's display name. */
    val sourceName: String = "ЦБ Армении",
    /** Current source's caption. */
    val sourceCaption: String = "",
    val rateAm: Boolean = false,
)
