package app.moneta.core.analytics.internal

import app.moneta.core.budget.RateTable
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.CurrencyConverter
import app.moneta.core.model.money.Money
import kotlinx.datetime.LocalDate

/**
 * Converts [Money] to the main currency using the rate for the given date.
 */
internal class MainConverter(
    private val main: CurrencyCode,
    private val rates: RateTable,
) {
    /** null when no rate is known for that date. */
    fun convert(original: Money, date: LocalDate): Money? {
        // Main-currency amounts are returned unchanged without a rate lookup, so this never
        // returns null for them.
        if (original.currency == main) return original
        // With no rate for that currency and date, null is returned and the caller decides how to
        // handle it.
        val rate = rates.rateToMain(original.currency, date) ?: return null
        return CurrencyConverter.convert(original, rate.scaled, main)
    }
}
