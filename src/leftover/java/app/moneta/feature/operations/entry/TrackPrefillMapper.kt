package app.moneta.feature.operations.entry

import app.moneta.feature.operations.entry.logic.EntryDraft
import app.moneta.feature.operations.entry.logic.PrefillKey

/** Extracts a prefill-tracking request from a [draft] and the loaded [data], if any. */
private class TrackPrefillMapper(private val model: EntryViewModel) {
    suspend operator fun invoke(
        draft: EntryDraft?,
        data: EntryData?,
        entitledTags: Int,
    ): EntryViewModel.PrefillRequest? =
        if (draft == null || data == null) {
            // No request until both draft and data are loaded.
            null
        } else {
            // PrefillKey.of may return null, which also yields no request; entitledTags passes
            // through unchanged.
            PrefillKey.of(draft, model.accountOf(draft.accountId, data))
                ?.let { EntryViewModel.PrefillRequest(it, entitledTags) }
        }
}
