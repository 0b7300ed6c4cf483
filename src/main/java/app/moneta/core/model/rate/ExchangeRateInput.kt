/*
 * Holds a dated currency-pair rate with its source, and rejects at construction any input whose
 * rate is not positive or whose base and quote are equal.
 */
package app.moneta.core.model.rate

import app.moneta.core.model.common.DomainException
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.FixedDecimal
import kotlinx.datetime.LocalDate

/** Input DTO for recording a currency-pair rate on a date. */
public data class ExchangeRateInput(
    val date: LocalDate,
    val base: CurrencyCode,
    val quote: CurrencyCode,
    val rate: FixedDecimal,
    val source: RateSource,
) {
    /**
     * The checks run in order, so an input that fails both throws InvalidInput with only the rate
     * message.
     */
    init {
        if (rate.scaled <= 0L) throw DomainException.InvalidInput("Rate must be positive")
        if (base == quote) throw DomainException.InvalidInput("Rate base and quote must differ")
    }
}
