/*
 * Sends a GET through the Ktor client and returns the response body as text, or throws
 * RatesSourceException when the status is outside 2xx.
 */
package app.moneta.core.rates.source.bank

import app.moneta.core.rates.source.RatesSourceException

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

/** GET a text body, failing with [RatesSourceException] on a non-success HTTP status. */
internal suspend fun HttpClient.getText(url: String, name: String): String {
    val builder = HttpRequestBuilder()
    builder.url(url)
    builder.method = HttpMethod.Get
    val response = HttpStatement(builder, this).execute()
    // The message joins the caller's name and the status code, for example "rate.am HTTP 503", and
    // the body is left unread.
    if (!response.status.isSuccess()) throw RatesSourceException("$name HTTP ${response.status.value}")
    return response.bodyAsText()
}
