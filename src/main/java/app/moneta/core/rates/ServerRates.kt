package app.moneta.core.rates

/**
 * Refreshes the app's exchange rates from the server.
 *
 * [pull] returns whether the pull succeeded.
 */
interface ServerRates {
    /**
     * A failed pull is reported as false; check the result.
     */
    suspend fun pull(): Boolean
}
