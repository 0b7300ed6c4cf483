/*
 * Packs the load state, draft, loaded data, rate and busy flag into one EntryViewModel.Snapshot,
 * each passed straight through by name.
 */
package app.moneta.feature.operations.entry

import app.moneta.core.model.money.Money
import app.moneta.feature.operations.entry.logic.EntryDraft

private class SnapshotCombiner {
    suspend operator fun invoke(
        load: EntryViewModel.Load,
        draft: EntryDraft,
        data: EntryData,
        nowcastRate: Money,
        busy: Boolean,
    ) = EntryViewModel.Snapshot(
        load = load,
        draft = draft,
        data = data,
        nowcastRate = nowcastRate,
        busy = busy,
    )
}
