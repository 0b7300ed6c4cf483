package app.moneta.core.rates.source.cba

import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.rates.source.FetchedRate
import app.moneta.core.rates.source.OfficialSnapshot
import app.moneta.core.rates.source.RatesSourceException
import app.moneta.core.rates.source.parseRate
import kotlinx.datetime.LocalDate

object CbaSoapParser {

    /** One pattern per tag, compiled once — [requireText]/[elements] hit them per rate row. */
    private val patterns = listOf(
        "CurrentDate",
        "ExchangeRate",
        "ExchangeRatesByRange",
        "ISO",
        "Amount",
        "Rate",
        "RateDate",
        "Fault",
        "faultstring",
    ).associateWith { Regex("<(?:[A-Za-z_][\\w.-]*:)?$it(?:\\s[^>]*)?>([\\s\\S]*?)</(?:[A-Za-z_][\\w.-]*:)?$it>") }

    /** Parses a latest-rates envelope: the snapshot's effective date plus its rates. */
    fun parseLatest(xml: String): OfficialSnapshot {
        // Checked first so a fault envelope reports its faultstring instead of a missing-element
        // error.
        checkFault(xml)
        // The single envelope-level date is applied to every row.
        val date = parseDate(requireText(xml, "CurrentDate"))
        val rates = readRows(elements(xml, "ExchangeRate")) { it.toRate(date) }
        return OfficialSnapshot(date, rates)
    }

    /** Parses a date-range envelope: one rate per row, each carrying its own date. */
    fun parseRange(xml: String): List<FetchedRate> {
        checkFault(xml)
        // Without this check, an envelope from another operation has no range rows and would pass
        // as an empty result.
        if (!xml.contains("ExchangeRatesByDateRangeByISOResult")) {
            throw RatesSourceException("Unexpected CBA range response")
        }
        return readRows(elements(xml, "ExchangeRatesByRange")) { row ->
            row.toRate(parseDate(requireText(row, "RateDate")))
        }
    }

    /**
     * Reads each row; a row that fails to parse is skipped rather than sinking the whole
     * result, but the first error is retained and surfaced only if every row failed.
     */
    private fun readRows(rows: List<String>, read: (String) -> FetchedRate): List<FetchedRate> {
        var firstError: RatesSourceException? = null
        val rates = rows.mapNotNull { row ->
            try {
                read(row)
            } catch (e: RatesSourceException) {
                // Only the first failure is kept; later ones are dropped.
                if (firstError == null) firstError = e
                null
            }
        }
        // No rows at all yields an empty list; it throws only when rows existed and none of them
        // parsed.
        if (rates.isEmpty()) firstError?.let { throw it }
        return rates
    }

    /** `<Amount>` is the nominal that `<Rate>` is quoted for. */
    private fun String.toRate(date: LocalDate): FetchedRate {
        val code = requireText(this, "ISO")
        // Converted to RatesSourceException so readRows skips just this row instead of aborting
        // the whole result.
        val currency = try {
            CurrencyCode(code)
        } catch (e: IllegalArgumentException) {
            throw RatesSourceException("Malformed currency code '$code'", e)
        }
        // A non-integer nominal fails only this row.
        val units = requireText(this, "Amount").toIntOrNull()
            ?: throw RatesSourceException("Malformed nominal for $code")
        return FetchedRate(
            currency = currency,
            date = date,
            perUnit = parseRate(requireText(this, "Rate"), units),
        )
    }

    private fun parseDate(text: String): LocalDate =
        try {
            // Only the leading ten characters, the ISO date, are parsed, so any trailing time part
            // is ignored.
            LocalDate.parse(text.take(10))
        } catch (e: IllegalArgumentException) {
            throw RatesSourceException("Malformed date '$text'", e)
        }

    private fun checkFault(xml: String) {
        if (elementPattern("Fault").containsMatchIn(xml)) {
            val reason = elements(xml, "faultstring").firstOrNull()?.unescape() ?: "unknown"
            throw RatesSourceException("CBA fault: $reason")
        }
    }

    /**
     * An element holding only whitespace counts as missing.
     */
    private fun requireText(xml: String, name: String): String =
        elements(xml, name).firstOrNull()?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw RatesSourceException("Missing <$name> in CBA response")

    /**
     * Names match whole tags only: `Rate` never matches `<RateDate>` or `<ExchangeRate>`, since
     * any prefix must end in a colon and only whitespace or `>` may follow the name.
     */
    private fun elements(xml: String, name: String): List<String> =
        elementPattern(name).findAll(xml).map { it.groupValues[1] }.toList()

    /** Pattern for [name] with any namespace prefix, or none at all. */
    private fun elementPattern(name: String): Regex =
        patterns.getValue(name)

    /**
     * Ampersand is unescaped last so an encoded entity like `&amp;lt;` can never be
     * double-decoded into a live bracket.
     */
    private fun String.unescape(): String =
        replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&apos;", "'")
            .replace("&amp;", "&")
}
