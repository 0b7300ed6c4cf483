package app.moneta.core.model.rate

import app.moneta.core.model.common.RecordMeta
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.FixedDecimal
import kotlinx.datetime.LocalDate

/** A currency pair's rate on a date. */
public data class ExchangeRate(
    val id: ExchangeRateId,
    val date: LocalDate,
    val base: CurrencyCode,
    val quote: CurrencyCode,
    val rate: FixedDecimal,
    val source: RateSource,
    val meta: RecordMeta,
)
