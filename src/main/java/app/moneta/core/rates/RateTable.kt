package app.moneta.core.rates

import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.Money
import app.moneta.core.model.rate.ExchangeRate
import kotlinx.datetime.LocalDate

/**
 * An immutable snapshot of the stored rates, each list ordered by date. The rate for a date
 * is the most recent stored one at or before it; a date that no rate covers has no rate at
 * all, and conversions over it yield [Conversion.MissingRate].
 *
 * The conversion is [convertWith]'s formula over the two needed rates.
 */
class RateTable(private val rates: Map<CurrencyCode, List<ExchangeRate>>) {

    /** The rate in force on [date] — most recent at or before it — or null when none applies. */
    fun rateOn(currency: CurrencyCode, date: LocalDate): ExchangeRate? {
        // A currency absent from the map has no rate on any date.
        val stored = rates[currency] ?: return null
        var lo = 0
        var hi = stored.lastIndex
        var result: ExchangeRate? = null
        // This binary search for the last entry dated at or before date is correct only if each
        // list is sorted by date.
        while (lo <= hi) {
            // Shifting without sign keeps the midpoint non-negative even if lo + hi overflows.
            val mid = (lo + hi) ushr 1
            if (stored[mid].date <= date) {
                result = stored[mid]
                lo = mid + 1
            } else {
                hi = mid - 1
            }
        }
        // This stays null when every stored rate is dated after date.
        return result
    }

    /** Convert [amount] to [target] on [date] through AMD. */
    fun convert(amount: Money, target: CurrencyCode, date: LocalDate): Conversion =
        convertWith(amount, target, date) { rateOn(it, date) }
}
