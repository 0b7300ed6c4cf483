package app.moneta.core.rates

import app.moneta.core.model.money.CurrencyCode
import kotlinx.datetime.LocalDate

/** The result of a history operation. */
public data class HistoryResult(
    /** Number of points written. */
    val written: Int,
    /** Currencies for which no rates were found. */
    val withoutRates: Set<CurrencyCode>,
    /** Date ranges that failed. */
    val failed: List<FailedRange>,
    /** The date before which the history is not covered, if any. */
    val notCoveredBefore: LocalDate?,
)
