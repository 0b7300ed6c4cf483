package app.moneta.core.rates.internal

import app.moneta.core.rates.BankRatesRefresher
import app.moneta.core.rates.RatesRefresher
import app.moneta.core.rates.RefreshResult
import app.moneta.core.rates.ServerRates

import java.util.concurrent.CancellationException

/**
 * The app-open freshness tick: best-effort upkeep of
 * the rate cache. The server pull runs first and the
 * bank-rate refresh last, both quietly, so failures there
 * never reach the caller; the [RefreshResult] of the
 * stale-check on [rates] in between is returned.
 * Explicit pulls via [refresh] go straight to [rates].
 */
internal class DailyRatesRefresher(
    private val rates: RatesRefresher,
    private val bankRates: BankRatesRefresher,
    private val server: ServerRates? = null,
) : RatesRefresher {

    override suspend fun refresh(): RefreshResult = rates.refresh()

    override suspend fun refreshIfStale(): RefreshResult {
        quietly { server?.pull() }
        // Not wrapped, so a failure of the stale-check reaches the caller, unlike the two quiet
        // steps around it.
        val result = rates.refreshIfStale()
        quietly { bankRates.refreshIfStale() }
        return result
    }

    private suspend fun quietly(block: suspend () -> Unit) {
        try {
            block()
        } catch (e: CancellationException) {
            // Rethrown so cancelling the caller's coroutine still stops the tick; the general
            // catch below would otherwise absorb it.
            throw e
        } catch (e: Exception) {
            // Swallowed by design: launch must proceed offline.
        }
    }
}
