package app.moneta.imports.zenmoney.rates

/** Outcome of a [HistoricalRatesLoader.loadHistory] call. */
sealed interface RatesLoadResult {
    /** Rates were loaded for every requested currency. */
    data object Loaded : RatesLoadResult

    /** Rates for at least one currency could not be loaded. */
    data object Unavailable : RatesLoadResult
}
