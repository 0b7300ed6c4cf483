package app.moneta.core.rates

import app.moneta.core.model.rate.BankRate

/**
 * Writes rate tables back to the server: bank rates and official rates, one call per table.
 */
interface ServerRatesWriter {
    /**
     * Each call carries one whole table; bank and official rates go separately.
     */
    suspend fun writeBank(rates: List<BankRate>)
    suspend fun writeOfficial(rates: List<ServerOfficialRate>)
}
