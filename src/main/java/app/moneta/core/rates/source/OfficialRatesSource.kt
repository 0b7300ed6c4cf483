package app.moneta.core.rates.source

import app.moneta.core.model.money.CurrencyCode

import kotlinx.datetime.LocalDate

/**
 * Source of official, date-stamped exchange rates.
 */
public interface OfficialRatesSource {
    /**
     * What the source serves right now: one fixing per published currency, all on one [OfficialSnapshot.date].
     *
     * @throws RatesSourceException when the feed cannot be read.
     */
    public suspend fun latest(): OfficialSnapshot

    /**
     * Fixings published in [from]..[to] (inclusive), restricted to [currencies].
     */
    public suspend fun range(
        currencies: Set<CurrencyCode>,
        from: LocalDate,
        to: LocalDate,
    ): List<FetchedRate>
}
