/*
 * Turns a market JSON body into one FetchedRate for the requested currency by reading the
 * top-level "date" and the AMD quote stored under the currency's lowercase code. Each check below
 * reports a malformed or missing piece as RatesSourceException, including JSON that fails to parse
 * or whose root is not an object.
 */
package app.moneta.core.rates.source.market

import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.rates.source.FetchedRate
import app.moneta.core.rates.source.RatesSourceException
import app.moneta.core.rates.source.parseRate
import kotlinx.datetime.LocalDate
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object FawazParser {

    fun parse(json: String, currency: CurrencyCode): FetchedRate {
        val root = try {
            Json.parseToJsonElement(json)
        } catch (e: SerializationException) {
            throw RatesSourceException("Malformed market response", e)
        } as? JsonObject ?: throw RatesSourceException("Malformed market response")

        val date = (root["date"] as? JsonPrimitive)?.content
            ?: throw RatesSourceException("Missing date in market response")
        val effectiveDate = try {
            LocalDate.parse(date)
        } catch (e: IllegalArgumentException) {
            throw RatesSourceException("Malformed date '$date'", e)
        }

        // For USD this reads root["usd"], and a missing key fails the same way as a value that is
        // not an object.
        val quotes = (root[currency.value.lowercase()] as? JsonObject)
            ?: throw RatesSourceException("Missing ${currency.value} in market response")
        // takeUnless rejects a quoted value such as "385.2", so only the text of an unquoted JSON
        // primitive reaches parseRate.
        val amd = (quotes["amd"] as? JsonPrimitive)?.takeUnless { it.isString }?.content
            ?: throw RatesSourceException("Missing AMD rate for ${currency.value}")

        return FetchedRate(
            currency = currency,
            date = effectiveDate,
            perUnit = parseRate(amd),
        )
    }
}
