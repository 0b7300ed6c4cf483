@file:JvmName("AccountFormKt")

package app.moneta.feature.accounts.logic

import app.moneta.core.model.account.Account
import app.moneta.core.model.account.AccountInput

/**
 * Готовый счёт в [AccountInput] с возможностью задать [inBudget] и
 * [archived]; остальные поля переносятся как есть.
 */
fun Account.toInput(
    inBudget: Boolean = this.inBudget,
    archived: Boolean = this.archived,
): AccountInput =
    AccountInput(
        name = name,
        type = type,
        currency = currency,
        inBudget = inBudget,
        archived = archived,
        startBalanceMinor = startBalance.amountMinor,
        startDate = startDate,
        loanTerms = loanTerms,
    )

/** Валюты, предлагаемые в подсказках; ввод не ограничивается этим списком. */
val SUGGESTED_CURRENCIES: List<String> = listOf("AMD", "USD", "EUR", "RUB", "GEL")
