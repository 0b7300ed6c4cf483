package app.moneta.core.rates.source

/**
 * Failure to fetch or understand the upstream rates feed.
 */
public class RatesSourceException(message: String, cause: Throwable? = null) : Exception(message, cause)
