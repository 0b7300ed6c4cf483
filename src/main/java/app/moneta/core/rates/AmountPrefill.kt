package app.moneta.core.rates

import app.moneta.core.model.account.AccountId
import app.moneta.core.model.money.Money
import kotlinx.datetime.LocalDate

/**
 * Pre-fills the second leg of a cross-currency operation from the exchange rates in the DB.
 */
public interface AmountPrefill {

    /**
     * Suggested amount for [accountId] from [original] at [date], for the given [direction]
     * of the operation being entered.
     */
    public suspend fun prefill(
        accountId: AccountId,
        original: Money,
        date: LocalDate,
        direction: PrefillDirection,
    ): PrefillResult
}
