/*
 * Groups exchange rates into one date-sorted series per currency, each converting into the main
 * currency. Lookups then binary-search that series for the latest rate on or before a date.
 */
package app.moneta.core.budget

import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.FixedDecimal
import app.moneta.core.model.rate.ExchangeRate

import kotlinx.datetime.LocalDate

class RateTable(
    rates: List<ExchangeRate>,
    private val mainCurrency: CurrencyCode,
) {
    private val byCurrency: Map<CurrencyCode, List<Pair<LocalDate, FixedDecimal>>>

    init {
        val directMap = HashMap<CurrencyCode, HashMap<LocalDate, FixedDecimal>>()
        // Rates quoted from the main currency are inverted so every entry converts into the main currency.
        for (rate in rates) {
            if (rate.base == mainCurrency) {
                val quote = rate.quote
                directMap.getOrPut(quote) { HashMap() }[rate.date] =
                    FixedDecimal.ofRatio(ONE_SCALED, rate.rate.scaled)
            }
        }
        // Runs after the inversion loop, so a rate quoted into the main currency overwrites an
        // inverted one for the same currency and date.
        for (rate in rates) {
            if (rate.quote == mainCurrency) {
                val base = rate.base
                directMap.getOrPut(base) { HashMap() }[rate.date] = rate.rate
            }
        }
        // Date order is what the binary search in rateToMain relies on, and the inner maps already
        // left one rate per date.
        byCurrency = directMap.mapValues { (_, dateMap) ->
            dateMap.entries.map { it.key to it.value }.sortedBy { it.first }
        }
    }

    /** Returns the latest known rate on or before [date], or null if none exists. */
    fun rateToMain(currency: CurrencyCode, date: LocalDate): FixedDecimal? {
        val series = byCurrency[currency] ?: return null
        var lo = 0
        var hi = series.size - 1
        var best: FixedDecimal? = null
        while (lo <= hi) {
            val mid = (lo + hi).ushr(1)
            // Keeps the last entry dated on or before date: with dates on the 1st, 5th and 9th and
            // a date of the 6th, best ends as the 5th's rate; before the 1st it stays null.
            if (series[mid].first <= date) {
                best = series[mid].second
                lo = mid + 1
            } else {
                hi = mid - 1
            }
        }
        return best
    }

    private companion object {
        const val ONE_SCALED = 10_000_000_000L
    }
}
