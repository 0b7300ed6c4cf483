package app.moneta.core.model.common

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * Live sync summary line. A null line represents the nothing-to-show state.
 */
public fun interface SyncSummary {
    public fun observe(): Flow<SyncSummaryLine?>

    public companion object {
        public val None: SyncSummary = SyncSummary { flowOf(null) }
    }
}
