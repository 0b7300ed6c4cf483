package app.moneta.core.budget

import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.CurrencyConverter
import app.moneta.core.model.money.Money
import kotlinx.datetime.LocalDate

/**
 * Converts amounts to the main currency using the rates in [rates].
 */
internal class Converter(
    private val mainCurrency: CurrencyCode,
    private val rates: RateTable,
) {
    /**
     * Convert [original] to the main currency using the rate for [date].
     *
     * Amounts already in the main currency come back unchanged with a null
     * rate. Returns null when no rate is available.
     */
    fun convert(original: Money, date: LocalDate): Conversion? {
        // Checked before the lookup, so main-currency amounts never need a rate and never yield
        // null.
        if (original.currency == mainCurrency) {
            return Conversion(original, rate = null)
        }
        // No rate means null, never the unconverted amount passed through.
        val rate = rates.rateToMain(original.currency, date) ?: return null
        return Conversion(CurrencyConverter.convert(original, rate.scaled, mainCurrency), rate)
    }
}
