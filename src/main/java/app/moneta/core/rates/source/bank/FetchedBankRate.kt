package app.moneta.core.rates.source.bank

import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.FixedDecimal
import app.moneta.core.model.rate.Bank
import app.moneta.core.model.rate.BankRateType

/**
 * One parsed bank rate for a single currency/type/bank, before validation against reference rates.
 */
data class FetchedBankRate(
    val bank: Bank,
    val type: BankRateType,
    val currency: CurrencyCode,
    val buy: FixedDecimal?,
    val sell: FixedDecimal?,
)
