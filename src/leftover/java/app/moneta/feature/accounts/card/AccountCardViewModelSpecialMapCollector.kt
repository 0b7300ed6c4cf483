/*
 * Turns each CardData into one Money value for downstream: the account's entry in the balances map
 * keyed by its id, else its start balance, or null with no account.
 */
package app.moneta.feature.accounts.card

import app.moneta.core.model.money.Money
import kotlinx.coroutines.flow.FlowCollector

/** Emits the card account's balance, falling back to its start balance. */
class AccountCardViewModelSpecialMapCollector(
    private val downstream: FlowCollector<Money?>,
) : FlowCollector<CardData> {
    override suspend fun emit(value: CardData) {
        val base = value.base
        val account = base.account
        val money = if (account != null) {
            base.balances[account.id] ?: account.startBalance
        } else {
            null
        }
        downstream.emit(money)
    }
}
