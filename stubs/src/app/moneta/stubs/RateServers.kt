/*
 * Each handler re-reads rates.json on every request and reshapes its "official", "market" and
 * "banks" rows into the form of one source. The central bank gets SOAP XML, the market feed and
 * two banks get JSON, and rate.am gets an HTML page of script chunks. Bank rows are filtered by a
 * fixed slug per bank.
 */
package app.moneta.stubs

import app.moneta.core.model.common.AppCalendar
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * The rate sources: the central bank's SOAP service (`/cba/exchangerates.asmx`), the market feed
 * on two mirrors (`/fawaz/1/v1/...`, `/fawaz/2/v1/...`), ACBA (`/acba/api/pages/currency-rates`),
 * Ardshinbank (`/ardshinbank/api/currency`) and rate.am's banks page
 * (`/rateam/en/armenian-dram-exchange-rates/banks`), all serving stubs/data/rates.json for any
 * date or range asked.
 */
class RateServers(private val dataDir: File) {
    private fun data(): JsonObject = Json.parseToJsonElement(File(dataDir, "rates.json").readText()).jsonObject

    private class Official(val code: String, val amount: Int, val rate: String)
    private class BankQuote(val bank: String, val currency: String, val type: String, val buy: String?, val sell: String?)

    private fun official() = data().getValue("official").jsonArray.map {
        val row = it.jsonObject
        Official(row.text("code")!!, row.getValue("amount").jsonPrimitive.int, row.text("rate")!!)
    }

    private fun banks() = data().getValue("banks").jsonArray.map {
        val row = it.jsonObject
        BankQuote(row.text("bank")!!, row.text("currency")!!, row.text("type")!!, row.text("buy"), row.text("sell"))
    }

    fun register(server: HttpServer) {
        server.createContext("/cba/exchangerates.asmx") { ex ->
            val request = ex.requestText()
            val body = if ("ExchangeRatesByDateRangeByISO" in request) cbaRange(request) else cbaLatest()
            ex.reply(200, envelope(body), "text/xml; charset=utf-8")
        }
        server.createContext("/fawaz/") { ex ->
            // /fawaz/<mirror>/v1/currencies/<code>.min.json
            val code = Regex("""/currencies/([a-z]+)\.min\.json$""").find(ex.requestURI.path)?.groupValues?.get(1)
            val rate = code?.let { data().getValue("market").jsonObject[it] }
            if (rate == null) {
                ex.reply(404, "{}")
            } else {
                ex.reply(200, buildJsonObject {
                    put("date", today().toString())
                    putJsonObject(code) { put("amd", rate) }
                }.toString())
            }
        }
        server.createContext("/acba/api/pages/currency-rates") { ex -> ex.reply(200, acba()) }
        server.createContext("/ardshinbank/api/currency") { ex -> ex.reply(200, ardshinbank()) }
        server.createContext("/rateam/en/armenian-dram-exchange-rates/banks") { ex ->
            ex.reply(200, rateAm(), "text/html; charset=utf-8")
        }
    }

    private fun envelope(body: String) =
        "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>$body</soap:Body></soap:Envelope>"

    private fun cbaLatest(): String =
        "<ExchangeRatesLatestResponse xmlns=\"http://www.cba.am/\"><ExchangeRatesLatestResult>" +
            "<CurrentDate>${today()}T00:00:00</CurrentDate><Rates>" +
            official().joinToString("") {
                "<ExchangeRate><ISO>${it.code}</ISO><Amount>${it.amount}</Amount><Rate>${it.rate}</Rate></ExchangeRate>"
            } +
            "</Rates></ExchangeRatesLatestResult></ExchangeRatesLatestResponse>"

    private fun cbaRange(request: String): String {
        fun field(name: String) = Regex("<$name>([^<]*)</$name>").find(request)?.groupValues?.get(1).orEmpty()
        val codes = field("ISOCodes").split(',').map { it.trim() }.toSet()
        val from = LocalDate.parse(field("DateFrom").take(10))
        val to = LocalDate.parse(field("DateTo").take(10))
        val rows = StringBuilder()
        var date = from
        while (!date.isAfter(to)) {
            for (rate in official().filter { it.code in codes }) {
                rows.append(
                    "<ExchangeRatesByRange><RateDate>${date}T00:00:00</RateDate><ISO>${rate.code}</ISO>" +
                        "<Amount>${rate.amount}</Amount><Rate>${rate.rate}</Rate></ExchangeRatesByRange>",
                )
            }
            date = date.plusDays(1)
        }
        return "<ExchangeRatesByDateRangeByISOResponse xmlns=\"http://www.cba.am/\"><ExchangeRatesByDateRangeByISOResult>" +
            rows + "</ExchangeRatesByDateRangeByISOResult></ExchangeRatesByDateRangeByISOResponse>"
    }

    private fun acba(): String {
        val quotes = banks().filter { it.bank == "acba-bank" }
        val keys = mapOf("NONCASH" to ("buy" to "sell"), "CARD" to ("buycardsrate" to "sellcardsrate"), "CASH" to ("buycashrate" to "sellcashrate"))
        return buildJsonObject {
            putJsonArray("data") {
                quotes.groupBy { it.currency }.forEach { (currency, rows) ->
                    add(buildJsonObject {
                        put("currency", currency)
                        rows.forEach { row ->
                            val (buy, sell) = keys.getValue(row.type)
                            put(buy, row.buy)
                            put(sell, row.sell)
                        }
                    })
                }
            }
        }.toString()
    }

    private fun ardshinbank(): String {
        val quotes = banks().filter { it.bank == "ardshinbank" }
        fun list(type: String) = buildJsonArray {
            quotes.filter { it.type == type }.forEach { add(buildJsonObject { put("type", it.currency); put("buy", it.buy); put("sell", it.sell) }) }
        }
        return buildJsonObject {
            putJsonObject("data") { putJsonObject("currencies") { put("cash", list("CASH")); put("no_cash", list("NONCASH")) } }
        }.toString()
    }

    /** A page whose `self.__next_f.push` chunks carry the bank table and one row of rates per bank. */
    private fun rateAm(): String {
        val byBank = banks().groupBy { it.bank }
        val types = mapOf("CASH" to "CASH", "NONCASH" to "CLEARING", "CARD" to "CARD")
        val rows = mutableListOf<String>()
        val table = buildJsonObject { byBank.keys.forEachIndexed { i, slug -> put(slug, "\$" + (i + 1).toString(16)) } }
        rows += "0:$table"
        byBank.values.forEachIndexed { i, quotes ->
            val rates = buildJsonObject {
                putJsonObject("rates") {
                    quotes.groupBy { it.currency }.forEach { (currency, perCurrency) ->
                        putJsonObject(currency) {
                            perCurrency.forEach { putJsonObject(types.getValue(it.type)) { put("buy", it.buy); put("sell", it.sell) } }
                        }
                    }
                }
            }
            rows += "${(i + 1).toString(16)}:$rates"
        }
        val chunks = rows.joinToString("") { row ->
            "<script>self.__next_f.push([1,${JsonPrimitive(row + "\n")}])</script>"
        }
        return "<!DOCTYPE html><html><head><title>Bank rates</title></head><body>$chunks</body></html>"
    }
}

private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.content

/** Today where the servers stand: in the zone of the app's calendar, not the host's. */
internal fun today(): LocalDate = LocalDate.now(ZoneId.of(AppCalendar.timeZone.id))
