/*
 * Adapts a CardData flow into a Money flow by collecting upstream through
 * AccountCardViewModelSpecialMapCollector, so each upstream value yields exactly one emission.
 */
package app.moneta.feature.accounts.card

import app.moneta.core.model.money.Money
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AccountCardViewModelSpecialMapFlow(
    private val upstream: Flow<CardData>,
) : Flow<Money?> {
    override suspend fun collect(collector: FlowCollector<Money?>) {
        upstream.collect(AccountCardViewModelSpecialMapCollector(collector))
    }
}
