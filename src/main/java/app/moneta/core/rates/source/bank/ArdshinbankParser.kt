/*
 * Turns Ardshinbank's JSON body into FetchedBankRate rows, one for each usable currency row in the
 * cash and non-cash lists under data.currencies. Each list key maps to a BankRateType. The type,
 * buy and sell fields of each row are read through text, bankCurrencyOrNull and bankRateOrNull.
 * Rows without a valid code, or without either quote, are skipped silently. Only a body that is
 * not valid JSON, or one that lacks the expected structure, throws RatesSourceException.
 */
package app.moneta.core.rates.source.bank

import app.moneta.core.model.rate.Bank
import app.moneta.core.model.rate.BankRateType
import app.moneta.core.rates.source.RatesSourceException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Parses Ardshinbank's currency response:
 * `data.currencies` maps `cash` and `no_cash` to arrays of currency rows.
 */
object ArdshinbankParser {

    fun parse(json: String): List<FetchedBankRate> {
        val currencies: JsonObject? = try {
            val root: JsonElement = Json.parseToJsonElement(json)
            ((root as? JsonObject)?.get("data") as? JsonObject)?.get("currencies") as? JsonObject
        } catch (e: SerializationException) {
            // Only syntax errors reach this catch. Valid JSON of the wrong shape yields null from
            // the safe casts and fails the next check instead.
            throw RatesSourceException("Malformed Ardshinbank response", e)
        }
        if (currencies == null) throw RatesSourceException("No currencies in Ardshinbank response")

        val typeByListKey = mapOf(
            "cash" to BankRateType.CASH,
            "no_cash" to BankRateType.NONCASH,
        )
        // Either list is enough. If cash is present but no_cash is missing, parsing still succeeds
        // and the missing list counts as empty.
        if (typeByListKey.keys.none { currencies[it] is JsonArray }) {
            throw RatesSourceException("No rate lists in Ardshinbank response")
        }
        return buildList {
            typeByListKey.forEach { (key, type) ->
                (currencies[key] as? JsonArray).orEmpty().forEach { entry ->
                    val rate = (entry as? JsonObject)?.let { row ->
                        val code = row.text("type").bankCurrencyOrNull()
                        val buy = row.text("buy").bankRateOrNull()
                        val sell = row.text("sell").bankRateOrNull()
                        // A row with buy "385.5" and a blank sell is kept, with sell null.
                        if (code != null && (buy != null || sell != null)) {
                            FetchedBankRate(Bank.ARDSHINBANK, type, code, buy, sell)
                        } else {
                            null
                        }
                    }
                    rate?.let(::add)
                }
            }
        }
    }
}
