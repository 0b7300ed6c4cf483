/*
 * Turns a stored bank rate row into a BankRate by parsing the stored bank and type names into
 * enums and wrapping the scaled buy and sell values.
 */
@file:JvmName("SqlBankRateRepositoryKt")

package app.moneta.core.database.repository

import app.moneta.core.database.Bank_rate
import app.moneta.core.database.internal.toInstant
import app.moneta.core.database.internal.toLocalDate
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.FixedDecimal
import app.moneta.core.model.rate.Bank
import app.moneta.core.model.rate.BankRate
import app.moneta.core.model.rate.BankRateType

/**
 * Enum valueOf throws IllegalArgumentException for a stored name that matches no constant, and a
 * null buy or sell stays null.
 */
internal fun Bank_rate.toDomain(): BankRate = BankRate(
    date = date.toLocalDate(),
    bank = Bank.valueOf(bank),
    type = BankRateType.valueOf(type),
    currency = CurrencyCode(currency),
    buy = buy?.let(::FixedDecimal),
    sell = sell?.let(::FixedDecimal),
    fetchedAt = fetched_at.toInstant(),
)
