package app.moneta.core.rates.source

import app.moneta.core.rates.source.bank.AcbaRatesSource
import app.moneta.core.rates.source.bank.ArdshinbankRatesSource
import app.moneta.core.rates.source.bank.BankRatesSource
import app.moneta.core.rates.source.bank.RateAmRatesSource
import app.moneta.core.rates.source.cba.CbaRatesSource
import app.moneta.core.rates.source.market.FawazRatesSource

import io.ktor.client.HttpClient

/**
 * Builds the production rate sources against a shared [HttpClient] handed in by the caller.
 */
public object RatesSourceFactory {
    /** The Central Bank of Armenia fixing source. */
    public fun official(client: HttpClient): OfficialRatesSource = CbaRatesSource(client)

    /** The market source (Fawaz). */
    public fun market(client: HttpClient): MarketRatesSource = FawazRatesSource(client)

    /** The bank sources. */
    public fun banks(client: HttpClient): List<BankRatesSource> =
        listOf(
            AcbaRatesSource(client),
            ArdshinbankRatesSource(client),
            RateAmRatesSource(client),
        )
}
