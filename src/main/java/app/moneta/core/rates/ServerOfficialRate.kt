package app.moneta.core.rates

import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.FixedDecimal
import kotlinx.datetime.LocalDate

/**
 * An official exchange rate as the server supplies it: the AMD amount per unit of
 * [currency] on [date], with [market] flagging a market-driven rate.
 */
data class ServerOfficialRate(
    val date: LocalDate,
    val currency: CurrencyCode,
    val perUnit: FixedDecimal,
    val market: Boolean,
)
