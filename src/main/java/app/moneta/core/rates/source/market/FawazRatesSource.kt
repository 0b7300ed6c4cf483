/*
 * Each attempt requires a 2xx status and hands the body to FawazParser. Any exception, including a
 * parse failure, is recorded and the next mirror is tried. Only coroutine cancellation escapes
 * immediately, and running out of mirrors ends in a single RatesSourceException.
 */
package app.moneta.core.rates.source.market

import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.rates.source.FetchedRate
import app.moneta.core.rates.source.MarketRatesSource
import app.moneta.core.rates.source.RatesSourceException
import io.ktor.client.HttpClient
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/**
 * Fetches market rates from the currency API, trying each mirror in order until one
 * answers with a parsable rate.
 */
class FawazRatesSource(
    private val client: HttpClient,
    private val mirrors: List<String> = MIRRORS,
) : MarketRatesSource {

    override suspend fun latest(currency: CurrencyCode): FetchedRate {
        var lastError: Exception? = null
        for (mirror in mirrors) {
            try {
                // Mirror paths use the lowercase currency code.
                val url = "$mirror/currencies/${currency.value.lowercase()}.min.json"
                val statement = client.prepareGet { url(url) }
                val response = statement.execute()
                if (!response.status.isSuccess()) {
                    // This is caught just below, so a bad status only moves the loop on to the
                    // next mirror.
                    throw RatesSourceException("Market HTTP ${response.status.value}")
                }
                return FawazParser.parse(response.bodyAsText(), currency)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                lastError = e
            }
        }
        // lastError holds only the final mirror's failure. With an empty mirrors list it stays
        // null, and the exception has no cause.
        throw RatesSourceException("Market rate for ${currency.value} unavailable", lastError)
    }

    companion object {
        val MIRRORS = listOf(
            "https://cdn.jsdelivr.net/npm/@fawazahmed0/currency-api@latest/v1",
            "https://latest.currency-api.pages.dev/v1",
        )
    }
}
