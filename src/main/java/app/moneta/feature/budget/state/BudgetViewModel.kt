package app.moneta.feature.budget.state

/**
 * Five seconds, in milliseconds.
 */
internal const val STOP_TIMEOUT_MILLIS = 5_000L
