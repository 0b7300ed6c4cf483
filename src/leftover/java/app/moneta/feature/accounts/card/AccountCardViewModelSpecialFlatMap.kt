/*
 * For a given date, fetches the balance stream for that date and emits everything it yields,
 * wrapped in AccountBalancesMapFlow with the same date, into the collector.
 */
package app.moneta.feature.accounts.card

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.datetime.LocalDate

/** Switches to the balances observed for the latest date. */
class AccountCardViewModelSpecialFlatMap(
    private val viewModel: AccountCardViewModel,
) {
    suspend operator fun invoke(
        collector: FlowCollector<Any?>,
        date: LocalDate,
    ) {
        val next = viewModel.accounts.observeBalances(date)
        collector.emitAll(AccountBalancesMapFlow(next, date))
    }
}
