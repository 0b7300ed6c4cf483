package app.moneta.core.rates.source

import app.moneta.core.model.money.CurrencyCode

/**
 * Source of current **market** exchange rates. Unlike [OfficialRatesSource] it offers no dated range.
 */
public interface MarketRatesSource {
    /**
     * The provider's current rate for one unit of [currency].
     *
     * @throws RatesSourceException when the provider does not quote it.
     */
    public suspend fun latest(currency: CurrencyCode): FetchedRate
}
