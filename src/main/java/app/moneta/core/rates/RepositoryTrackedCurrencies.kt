/*
 * Keeps a live set of the account currencies plus the budget's main currency, minus AMD,
 * recomputed whenever either repository flow emits.
 */
package app.moneta.core.rates

import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.repository.AccountRepository
import app.moneta.core.model.repository.SettingsRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * The production [TrackedCurrencies].
 *
 * Derived live from the unarchived accounts' currencies plus the budget's main currency,
 * without AMD.
 */
internal class RepositoryTrackedCurrencies(
    private val accounts: AccountRepository,
    private val settings: SettingsRepository,
) : TrackedCurrencies {

    /**
     * Nothing is emitted until both flows have emitted once. A null budget adds no currency, and
     * distinctUntilChanged drops unchanged sets, such as after adding a second USD account.
     */
    override fun observe(): Flow<Set<CurrencyCode>> = combine(
        accounts.observeAccounts(false),
        settings.observeBudgetSettings(),
    ) { accounts, budget ->
        (accounts.map { it.currency } + listOfNotNull(budget?.mainCurrency)).toSet() - RatesCalendar.AMD
    }.distinctUntilChanged()
}
