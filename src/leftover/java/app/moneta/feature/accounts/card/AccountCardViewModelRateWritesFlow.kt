package app.moneta.feature.accounts.card

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Re-emits [Unit] for every value of the upstream rate-write flow. */
class AccountCardViewModelRateWritesFlow(
    private val upstream: Flow<Unit>,
) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        // Each upstream emission yields exactly one Unit, so collectors see every rate write.
        upstream.collect(
            FlowCollector {
                collector.emit(Unit)
            },
        )
    }
}
