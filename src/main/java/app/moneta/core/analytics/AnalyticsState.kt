package app.moneta.core.analytics

/**
 * A when over these two cases needs no else branch.
 */
sealed interface AnalyticsState {
    /** Analytics cannot be computed yet. */
    data object NotConfigured : AnalyticsState

    /** Analytics are available in [book]. */
    data class Ready(val book: AnalyticsBook) : AnalyticsState
}
