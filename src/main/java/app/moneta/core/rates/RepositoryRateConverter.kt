package app.moneta.core.rates

import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.Money
import app.moneta.core.model.rate.ExchangeRate
import app.moneta.core.model.repository.ExchangeRateRepository
import kotlinx.coroutines.flow.first
import kotlinx.datetime.LocalDate

/**
 * The production [RateConverter]: pulls AMD rates out of
 * [ExchangeRateRepository] and feeds [convertWith].
 */
internal class RepositoryRateConverter(private val repository: ExchangeRateRepository) : RateConverter {

    /**
     * Rates are read once per call, so a conversion never changes under its caller while the rates
     * update.
     */
    override suspend fun convert(amount: Money, target: CurrencyCode, date: LocalDate): Conversion {
        // Fetch only the rates this conversion could need: the currencies involved
        // other than AMD, which is the base itself and needs no rate.
        val found = mutableMapOf<CurrencyCode, ExchangeRate?>()
        for (c in setOf(amount.currency, target) - RatesCalendar.AMD) {
            // first() takes one snapshot, not a subscription; the result may be null when no rate
            // exists on or before date.
            found[c] = repository.observeRateOnOrBefore(c, RatesCalendar.AMD, date).first()
        }
        // AMD is never fetched, so the lookup yields null for it.
        return convertWith(amount, target, date) { found[it] }
    }

    override suspend fun table(currencies: Set<CurrencyCode>, until: LocalDate): RateTable {
        val history = mutableMapOf<CurrencyCode, List<ExchangeRate>>()
        for (c in currencies - RatesCalendar.AMD) {
            // The whole history up to until, read once; AMD gets no entry.
            history[c] = repository.observeRates(c, RatesCalendar.AMD, EARLIEST, until).first()
        }
        return RateTable(history)
    }

    private companion object {
        /** Effectively "the beginning" — far earlier than any real transaction. */
        val EARLIEST = LocalDate(1900, 1, 1)
    }
}
