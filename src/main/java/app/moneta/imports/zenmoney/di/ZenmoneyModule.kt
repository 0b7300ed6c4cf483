package app.moneta.imports.zenmoney.di

import app.moneta.core.rates.RatesHistoryLoader
import app.moneta.imports.zenmoney.rates.HistoricalRatesLoader
import app.moneta.imports.zenmoney.rates.RatesHistoryAdapter
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Aggregate module that wires the Zenmoney integration: includes the API,
 * mapper and importer modules and provides [HistoricalRatesLoader] through
 * [RatesHistoryAdapter].
 */
val zenmoneyModule: Module = module {
    // The platform token store arrives through zenmoneyApiModule. The importer needs
    // HistoricalRatesLoader, which is declared below.
    includes(zenmoneyApiModule, zenmoneyMapperModule, zenmoneyImporterModule)
    single<HistoricalRatesLoader> { RatesHistoryAdapter(get<RatesHistoryLoader>()) }
}
