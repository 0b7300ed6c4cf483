package app.moneta.core.rates

import app.moneta.core.model.rate.Bank

/** The outcome of a [BankRatesRefresher] pass. */
public sealed interface BankRefreshResult {

    /** Nothing to do: there is nothing to track. */
    public data object NothingToTrack : BankRefreshResult

    /** The rates are already up to date. */
    public data object UpToDate : BankRefreshResult

    /**
     * The pass went to the banks. [saved] — the banks where the run was successful, [failed] —
     * the banks where it failed, with their errors. [rejected] — the number of rejected entries.
     */
    public data class Updated(
        val saved: Set<Bank>,
        val failed: Map<Bank, Throwable>,
        val rejected: Int,
    ) : BankRefreshResult

    /** The pass failed: [cause] describes why. */
    public data class Failed(val cause: Throwable) : BankRefreshResult
}
