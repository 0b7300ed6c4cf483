package app.moneta.core.rates

/**
 * Refresh of bank rates.
 */
public interface BankRatesRefresher {

    /** Runs a refresh pass. */
    public suspend fun refresh(): BankRefreshResult

    /** Runs a refresh pass only if the stored rates are stale. */
    public suspend fun refreshIfStale(): BankRefreshResult
}
