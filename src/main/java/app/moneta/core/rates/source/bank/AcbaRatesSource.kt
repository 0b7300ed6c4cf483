/*
 * Downloads ACBA's quote table through the caller's HTTP client and parses it into bank rates; a
 * request that does not include ACBA returns an empty list without any network call.
 */
package app.moneta.core.rates.source.bank

import app.moneta.core.model.rate.Bank

import io.ktor.client.HttpClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The ACBA desk's published quote table.
 */
public class AcbaRatesSource(
    private val client: HttpClient,
    private val url: String = URL,
) : BankRatesSource {
    override val banks: Set<Bank> = setOf(Bank.ACBA)

    override suspend fun fetch(banks: Set<Bank>): List<FetchedBankRate> {
        // Returning early here means callers can pass a wider bank set and only pay for the ACBA
        // fetch when it is asked for.
        if (Bank.ACBA !in banks) return emptyList()
        val json = client.getText(url, "ACBA")
        // Parsing runs off the caller's dispatcher.
        return withContext(Dispatchers.Default) { AcbaParser.parse(json) }
    }

    public companion object {
        public const val URL: String = "https://acba.am/api/pages/currency-rates"
    }
}
