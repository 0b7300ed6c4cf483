package app.moneta.core.rates.di

import app.moneta.core.rates.AmountPrefill
import app.moneta.core.rates.BankRatesRefresher
import app.moneta.core.rates.ManualRates
import app.moneta.core.rates.RateConverter
import app.moneta.core.rates.RatesHistoryLoader
import app.moneta.core.rates.RatesRefresher
import app.moneta.core.rates.RepositoryRateConverter
import app.moneta.core.rates.RepositoryTrackedCurrencies
import app.moneta.core.rates.ServerRatesWriter
import app.moneta.core.rates.TrackedCurrencies
import app.moneta.core.rates.internal.DailyRatesRefresher
import app.moneta.core.rates.internal.DefaultAmountPrefill
import app.moneta.core.rates.internal.DefaultBankRatesRefresher
import app.moneta.core.rates.internal.DefaultManualRates
import app.moneta.core.rates.internal.DefaultRatesHistoryLoader
import app.moneta.core.rates.internal.DefaultRatesRefresher
import app.moneta.core.rates.internal.DefaultServerRatesWriter
import app.moneta.core.rates.internal.RateStore
import app.moneta.core.rates.source.MarketRatesSource
import app.moneta.core.rates.source.OfficialRatesSource
import app.moneta.core.rates.source.bank.AcbaRatesSource
import app.moneta.core.rates.source.bank.ArdshinbankRatesSource
import app.moneta.core.rates.source.bank.BankRatesSource
import app.moneta.core.rates.source.bank.RateAmRatesSource
import app.moneta.core.rates.source.cba.CbaRatesSource
import app.moneta.core.rates.source.market.FawazRatesSource

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout

import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.koin.dsl.onClose

/** Qualifier of the HTTP client shared by all rate feeds. */
private val ratesHttpClient = named("ratesHttpClient")

/**
 * The `moneta.stubs` setting: the address of a replacement of the rate servers on this machine
 * (stubs/). Unset, every source keeps its own address.
 */
private val stubs: String? get() = System.getProperty("moneta.stubs")

/**
 * Rate Koin wiring: the rate sources, the [RateStore], the refreshers and the services built on
 * top of them.
 */
val ratesModule = module {

  /** HTTP client for the rate feeds; closed when its definition is released. */
  single(ratesHttpClient) {
    HttpClient {
      install(HttpTimeout) {
        // Total time per request is capped at 60 s and connecting alone at 15 s; exceeding either
        // fails the call with a timeout exception instead of waiting indefinitely.
        requestTimeoutMillis = 60_000
        connectTimeoutMillis = 15_000
      }
    }
  } onClose { it?.close() }

  // The qualifier is required here: a plain get() would look for an unnamed HttpClient binding,
  // not this client.
  single<OfficialRatesSource> {
    CbaRatesSource(get(ratesHttpClient), stubs?.let { "$it/cba/exchangerates.asmx" } ?: CbaRatesSource.ENDPOINT)
  }

  single<MarketRatesSource> {
    FawazRatesSource(get(ratesHttpClient), stubs?.let { listOf("$it/fawaz/1/v1", "$it/fawaz/2/v1") } ?: FawazRatesSource.MIRRORS)
  }

  single { RateStore(get()) }

  single<TrackedCurrencies> { RepositoryTrackedCurrencies(get(), get()) }

  single<BankRatesRefresher> {
    // Resolved once, so all three bank sources share this single client and its timeouts.
    val httpClient: HttpClient = get(ratesHttpClient)
    DefaultBankRatesRefresher(
      listOf<BankRatesSource>(
        AcbaRatesSource(httpClient, stubs?.let { "$it/acba/api/pages/currency-rates" } ?: AcbaRatesSource.URL),
        ArdshinbankRatesSource(httpClient, stubs?.let { "$it/ardshinbank/api/currency" } ?: ArdshinbankRatesSource.URL),
        RateAmRatesSource(httpClient, stubs?.let { "$it/rateam/en/armenian-dram-exchange-rates/banks" } ?: RateAmRatesSource.URL),
      ),
      get(),
      get(),
      get(),
      get(),
    )
  }

  // Server rates are optional: the refresher gets null when none is bound.
  single<RatesRefresher> {
    // The inner refresher is built here and not bound on its own, so it is only reachable through
    // this daily wrapper.
    DailyRatesRefresher(
      DefaultRatesRefresher(get(), get(), get(), get(), get()),
      get(),
      getOrNull(),
    )
  }

  single<ServerRatesWriter> { DefaultServerRatesWriter(get(), get()) }

  // Each get() resolves by its parameter's type, so the order of these calls follows the
  // constructor's parameter order.
  single<AmountPrefill> { DefaultAmountPrefill(get(), get(), get(), get(), get(), get(), get()) }

  single<RatesHistoryLoader> { DefaultRatesHistoryLoader(get(), get(), get()) }

  single<ManualRates> { DefaultManualRates(get(), get()) }

  single<RateConverter> { RepositoryRateConverter(get()) }
}
