package app.moneta.feature.currency.calculator

import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.FixedDecimal
import app.moneta.core.model.rate.Bank
import app.moneta.core.model.rate.BankRateType
import kotlinx.datetime.LocalDate

/** Курсы продажи одного банка на дату по каждому коду валюты. */
data class BankQuotes(
    val bank: Bank,
    val type: BankRateType,
    val date: LocalDate,
    val sell: Map<CurrencyCode, FixedDecimal>,
)
