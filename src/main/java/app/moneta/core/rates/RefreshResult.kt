package app.moneta.core.rates

import app.moneta.core.model.money.CurrencyCode
import kotlinx.datetime.LocalDate

/** What a refresh did. */
sealed interface RefreshResult {
    /** There is nothing to refresh. */
    data object NothingToTrack : RefreshResult

    /** The rates are already current. */
    data object UpToDate : RefreshResult

    /** The refresh ran; the sets classify how each currency landed. */
    data class Updated(
        /** Null when no official date was reached. */
        val officialDate: LocalDate?,
        val official: Set<CurrencyCode>,
        val market: Set<CurrencyCode>,
        val missing: Set<CurrencyCode>,
        /** The official part's failure cause, if any. */
        val officialError: Throwable?,
    ) : RefreshResult

    /**
     * The refresh itself failed; unlike Updated's officialError, no currency sets are reported.
     */
    data class Failed(val cause: Throwable) : RefreshResult
}
