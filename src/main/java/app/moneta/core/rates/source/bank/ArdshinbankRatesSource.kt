/*
 * Fetches the Ardshinbank body over HTTP with getText, then runs ArdshinbankParser on
 * Dispatchers.Default, so JSON parsing runs on Dispatchers.Default instead of the caller's
 * dispatcher.
 */
package app.moneta.core.rates.source.bank

import app.moneta.core.model.rate.Bank
import io.ktor.client.HttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** [BankRatesSource] for Ardshinbank. */
class ArdshinbankRatesSource(
    private val client: HttpClient,
    private val url: String = URL,
) : BankRatesSource {

    override val banks = setOf(Bank.ARDSHINBANK)

    override suspend fun fetch(banks: Set<Bank>): List<FetchedBankRate> {
        // Requests that leave out Ardshinbank return empty without any network call.
        if (Bank.ARDSHINBANK !in banks) return emptyList()
        val body = client.getText(url, "Ardshinbank")
        return withContext(Dispatchers.Default) { ArdshinbankParser.parse(body) }
    }

    companion object {
        const val URL = "https://ardshinbank.am/api/currency"
    }
}
