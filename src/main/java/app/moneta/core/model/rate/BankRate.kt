package app.moneta.core.model.rate

import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.FixedDecimal
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/** A bank's published rate for a currency on a date. */
public data class BankRate(
    val date: LocalDate,
    val bank: Bank,
    val type: BankRateType,
    val currency: CurrencyCode,
    val buy: FixedDecimal?,
    val sell: FixedDecimal?,
    val fetchedAt: Instant,
)
