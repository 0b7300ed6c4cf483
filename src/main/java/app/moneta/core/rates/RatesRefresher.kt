package app.moneta.core.rates

/** Brings the stored rates up to date. */
interface RatesRefresher {

    /** Refresh the rates unconditionally. */
    suspend fun refresh(): RefreshResult

    /** Refresh only when the stored rates are stale. */
    suspend fun refreshIfStale(): RefreshResult
}
