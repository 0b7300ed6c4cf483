/*
 * Fetches official exchange rates over SOAP. Each public method builds one operation element, and
 * call wraps it in an envelope, posts it with a SOAPAction header and returns the raw XML.
 * CbaSoapParser then turns that XML into a snapshot or a list of rates on the Default dispatcher.
 */
package app.moneta.core.rates.source.cba

import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.rates.source.FetchedRate
import app.moneta.core.rates.source.OfficialRatesSource
import app.moneta.core.rates.source.OfficialSnapshot
import app.moneta.core.rates.source.RatesSourceException

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.isSuccess
import io.ktor.http.withCharset
import io.ktor.http.content.TextContent

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.LocalDate

/**
 * Central Bank of Armenia client. Posts SOAP envelopes to the configured endpoint and hands the
 * response to [CbaSoapParser].
 */
class CbaRatesSource(
    private val client: HttpClient,
    private val endpoint: String = ENDPOINT,
) : OfficialRatesSource {

    override suspend fun latest(): OfficialSnapshot {
        val xml = call("ExchangeRatesLatest", "<ExchangeRatesLatest xmlns=\"$NAMESPACE\"/>")
        // Parsing runs on Dispatchers.Default rather than on the caller's dispatcher.
        return withContext(Dispatchers.Default) { CbaSoapParser.parseLatest(xml) }
    }

    override suspend fun range(currencies: Set<CurrencyCode>, from: LocalDate, to: LocalDate): List<FetchedRate> {
        // An empty currency set or a from date after to returns an empty list without any request.
        if (currencies.isEmpty() || from > to) return emptyList()
        // Codes are sorted, so any ordering of the same set yields the same body; USD and EUR
        // always give "EUR,USD".
        val codes = currencies.map { it.value }.sorted().joinToString(",")
        // A LocalDate prints as year-month-day, so the midnight suffix forms a full date-time
        // value.
        val body = "<ExchangeRatesByDateRangeByISO xmlns=\"$NAMESPACE\">" +
            "<ISOCodes>$codes</ISOCodes>" +
            "<DateFrom>${from}T00:00:00</DateFrom>" +
            "<DateTo>${to}T00:00:00</DateTo>" +
            "</ExchangeRatesByDateRangeByISO>"
        val xml = call("ExchangeRatesByDateRangeByISO", body)
        return withContext(Dispatchers.Default) { CbaSoapParser.parseRange(xml) }
    }

    private suspend fun call(action: String, body: String): String {
        val envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
            "<soap:Body>$body</soap:Body></soap:Envelope>"

        val statement = client.preparePost(endpoint) {
            // The action header is the namespace followed by the operation name, wrapped in double
            // quotes.
            header("SOAPAction", "\"$NAMESPACE$action\"")
            setBody(TextContent(envelope, ContentType.Text.Xml.withCharset(Charsets.UTF_8)))
        }
        val response = statement.execute()
        // The body is read before the status check so it can be searched for a fault.
        val text = response.bodyAsText()
        // Non-success responses that carry a SOAP fault are passed on to the parser.
        if (!response.status.isSuccess() && !text.contains("Fault")) {
            // This is reached only when the status is not a success code and the text lacks
            // "Fault".
            throw RatesSourceException("CBA HTTP ${response.status.value}")
        }
        return text
    }

    companion object {
        const val ENDPOINT = "https://api.cba.am/exchangerates.asmx"
        private const val NAMESPACE = "http://www.cba.am/"
    }
}
