package app.moneta.sync.client.engine

import app.moneta.sync.protocol.api.RatesResponse

/**
 * Receives the server exchange rates delivered with a pull page.
 */
interface ServerRatesSink {
    /**
     * Accepts a pull page's server rates.
     */
    suspend fun accept(response: RatesResponse)
}
