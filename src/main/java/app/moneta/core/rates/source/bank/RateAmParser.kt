package app.moneta.core.rates.source.bank

import app.moneta.core.model.rate.Bank
import app.moneta.core.model.rate.BankRateType
import app.moneta.core.rates.source.RatesSourceException

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Parser for the data stream embedded in rate.am's bank-rates page.
 *
 * The page ships its data as queued chunks —
 * `self.__next_f.push([1,"..."])`. Reassembled in order and unescaped, they
 * form `<id>:<json>` rows, where a `"$<id>"` string stands for the row with
 * that id. Only two kinds of row matter here: the bank table, keyed by bank
 * slug, and the row each bank entry names, whose `rates` object holds buy/sell
 * values per currency and rate type.
 */
internal object RateAmParser {
    private const val PUSH_PREFIX = """self.__next_f.push([1,""""

    /** Minimum number of known banks with rates for a row to count as the bank table. */
    private const val MIN_KNOWN_BANKS = 3

    /** Depth bound for resolving `$ref` chains. */
    private const val MAX_DEPTH = 8

    /**
     * A row needs a hex id, a colon, and an array or object body. Other rows are ignored.
     */
    private val rowPattern = Regex("""^([0-9a-f]+):([\[{].*)$""")
    private val refPattern = Regex("""^\$([0-9a-f]+)$""")

    private val types = mapOf(
        "CASH" to BankRateType.CASH,
        "CLEARING" to BankRateType.NONCASH,
        "CARD" to BankRateType.CARD,
    )

    /** @throws RatesSourceException if the page yields no bank-rate rows. */
    fun parse(html: String, banks: Set<Bank>): List<FetchedBankRate> {
        val rows = rows(payload(html))
        val bySlug = Bank.entries.associateBy { it.rateAmSlug }
        // The first qualifying object wins. The MIN_KNOWN_BANKS threshold keeps a row that merely
        // mentions a slug or two from being taken as the table.
        val registryRow = rows.values.firstNotNullOfOrNull { candidate ->
            val table = candidate as? JsonObject ?: return@firstNotNullOfOrNull null
            val hits = table.count { (slug, ref) ->
                slug in bySlug &&
                    (resolve(ref, rows) as? JsonObject)?.containsKey("rates") == true
            }
            table.takeIf { hits >= MIN_KNOWN_BANKS }
        } ?: throw RatesSourceException("No bank rates on rate.am page")

        val result = mutableListOf<FetchedBankRate>()
        for ((slug, ref) in registryRow) {
            // Slugs with no matching Bank, or banks not requested, are skipped.
            val bank = bySlug[slug]?.takeIf { it in banks } ?: continue
            val rates = resolve((resolve(ref, rows) as? JsonObject)?.get("rates"), rows) as? JsonObject ?: continue
            for ((code, perCurrency) in rates) {
                val currency = code.bankCurrencyOrNull() ?: continue
                val perType = resolve(perCurrency, rows) as? JsonObject ?: continue
                for ((typeKey, pair) in perType) {
                    val type = types[typeKey] ?: continue
                    val values = resolve(pair, rows) as? JsonObject ?: continue
                    val buy = (values["buy"] as? JsonPrimitive)?.content.bankRateOrNull()
                    val sell = (values["sell"] as? JsonPrimitive)?.content.bankRateOrNull()
                    // One-sided quotes are kept with the other side null. Entries with neither
                    // value parseable are dropped.
                    if (buy != null || sell != null) {
                        result += FetchedBankRate(bank, type, currency, buy, sell)
                    }
                }
            }
        }
        return result
    }

    /** The data chunks, decoded and concatenated in page order. */
    private fun payload(html: String): String {
        val chunks = stringLiterals(html).map { literal ->
            // Each literal is a JSON string; parsing it decodes the escapes.
            try {
                (Json.parseToJsonElement(literal) as JsonPrimitive).content
            } catch (e: SerializationException) {
                throw RatesSourceException("Malformed rate.am page chunk", e)
            }
        }
        if (chunks.isEmpty()) throw RatesSourceException("No data chunks on rate.am page")
        // The chunks are joined with no separator because a row's text may continue into the next
        // chunk.
        return chunks.joinToString(separator = "")
    }

    /** The quoted string literals pushed by the page, quotes included. */
    private fun stringLiterals(html: String): List<String> = buildList {
        var from = 0
        while (true) {
            val start = html.indexOf(PUSH_PREFIX, from)
            if (start < 0) break
            // The prefix ends with the opening quote, so the literal starts there and stays a
            // quoted JSON string.
            val quote = start + PUSH_PREFIX.length - 1
            var index = start + PUSH_PREFIX.length
            // Walk to the string's terminating quote, stepping over escapes.
            while (index < html.length && html[index] != '"') {
                // An escape skips two characters, so an escaped quote never ends the literal. A
                // trailing backslash overruns the page and hits the unterminated check.
                index += if (html[index] == '\\') 2 else 1
            }
            if (index >= html.length) throw RatesSourceException("Unterminated rate.am page chunk")
            from = index + 1
            add(html.substring(quote, from))
        }
    }

    /** The payload's rows by id — later rows overwrite earlier ones. */
    private fun rows(payload: String): Map<String, JsonElement> = buildMap {
        // Rows that don't match or don't parse are skipped rather than failing the whole page.
        payload.lineSequence().forEach { line ->
            val match = rowPattern.matchEntire(line) ?: return@forEach
            val body = try {
                Json.parseToJsonElement(match.groupValues[2])
            } catch (e: SerializationException) {
                return@forEach
            }
            put(match.groupValues[1], body)
        }
    }

    private fun resolve(element: JsonElement?, rows: Map<String, JsonElement>, depth: Int = 0): JsonElement? {
        // The depth bound stops cyclic refs. After nine lookups the unresolved string is returned,
        // and the callers' object casts then skip it.
        if (depth > MAX_DEPTH || element !is JsonPrimitive || !element.isString) return element
        // An id with no row resolves to null.
        val id = refPattern.matchEntire(element.content)?.groupValues?.get(1) ?: return element
        return resolve(rows[id], rows, depth + 1)
    }
}
