package app.moneta.core.rates.source.bank

import app.moneta.core.model.rate.Bank

/**
 * A source of bank exchange rates: fetches and parses published bank rates.
 *
 * Failures are signalled with [app.moneta.core.rates.source.RatesSourceException].
 */
interface BankRatesSource {
    /** The banks this source can fetch. */
    val banks: Set<Bank>

    /** Fetches rates for the requested banks this source supports. */
    suspend fun fetch(banks: Set<Bank>): List<FetchedBankRate>
}
