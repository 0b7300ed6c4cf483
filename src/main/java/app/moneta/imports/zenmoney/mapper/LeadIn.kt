package app.moneta.imports.zenmoney.mapper

import kotlin.time.Instant

/** Lead-in state of one source: its latest change mark and the spend already accrued, in minor units. */
internal class LeadIn {
    /**
     * Stays null until a change mark is recorded.
     */
    var changed: Instant? = null
    /**
     * Starts at zero.
     */
    var spendMinor: Long = 0
}
