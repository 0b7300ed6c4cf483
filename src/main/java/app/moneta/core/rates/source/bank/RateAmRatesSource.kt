/*
 * Downloads the rate.am bank-rates page and parses it into rates for the requested banks, running
 * the HTTP call on the caller's context and the parsing on Dispatchers.Default.
 */
package app.moneta.core.rates.source.bank

import app.moneta.core.model.rate.Bank

import io.ktor.client.HttpClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Bank rates from the rate.am aggregator page, covering all of [Bank.entries]. */
class RateAmRatesSource(
    private val client: HttpClient,
    private val url: String = URL,
) : BankRatesSource {
    override val banks: Set<Bank> = Bank.entries.toSet()

    override suspend fun fetch(banks: Set<Bank>): List<FetchedBankRate> {
        // An empty request returns at once, with no network call.
        if (banks.isEmpty()) return emptyList()
        val html = client.getText(url, "rate.am")
        return withContext(Dispatchers.Default) { RateAmParser.parse(html, banks) }
    }

    companion object {
        const val URL = "https://www.rate.am/en/armenian-dram-exchange-rates/banks"
    }
}
