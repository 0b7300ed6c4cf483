package app.moneta.core.rates

import app.moneta.core.model.money.CurrencyCode
import kotlinx.coroutines.flow.Flow

/**
 * The currencies whose rates against AMD the app keeps track of.
 */
interface TrackedCurrencies {

    /**
     * Emits whenever the set changes: an account's currency changes, an account appears or
     * disappears, or the main currency changes. AMD is never in it — AMD is the unit.
     */
    fun observe(): Flow<Set<CurrencyCode>>
}
