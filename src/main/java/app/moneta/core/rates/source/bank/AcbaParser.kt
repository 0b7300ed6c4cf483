package app.moneta.core.rates.source.bank

import app.moneta.core.model.rate.Bank
import app.moneta.core.model.rate.BankRateType
import app.moneta.core.rates.source.RatesSourceException

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Parses ACBA's published quote table. Pure and platform-free.
 *
 * The feed puts all three segments for one currency on one row, so a row yields up to three rates —
 * and emits a segment only when at least one of its figures is present.
 */
internal object AcbaParser {
    /** A row's null segment does not shift the segments after it. */
    private val columns =
        listOf(
            Triple(BankRateType.NONCASH, "buy", "sell"),
            Triple(BankRateType.CARD, "buycardsrate", "sellcardsrate"),
            Triple(BankRateType.CASH, "buycashrate", "sellcashrate"),
        )

    fun parse(json: String): List<FetchedBankRate> {
        val rows =
            try {
                // Valid JSON of the wrong shape raises no exception and becomes null, so it ends
                // in the "No rates" error instead.
                val root = Json.parseToJsonElement(json) as? JsonObject
                root?.get("data") as? JsonArray
            } catch (cause: SerializationException) {
                throw RatesSourceException("Malformed ACBA response", cause)
            }
                ?: throw RatesSourceException("No rates in ACBA response")

        return buildList {
            for (row in rows) {
                // A row that is not an object, or has an unknown currency, is skipped without
                // failing the whole table.
                val quote = row as? JsonObject ?: continue
                val currency = quote.text("currency").bankCurrencyOrNull() ?: continue
                for ((type, buyKey, sellKey) in columns) {
                    val buy = quote.text(buyKey).bankRateOrNull()
                    val sell = quote.text(sellKey).bankRateOrNull()
                    // A segment with only one usable side is still emitted, with the missing side
                    // as null.
                    if (buy == null && sell == null) continue
                    add(FetchedBankRate(Bank.ACBA, type, currency, buy, sell))
                }
            }
        }
    }
}
