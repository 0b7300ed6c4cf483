package app.moneta.feature.operations.entry

/** Step 2: hands each prefill request to [EntryViewModel.onPrefillRequest]. */
private class TrackPrefillConsumer(private val model: EntryViewModel) {
    suspend operator fun invoke(request: EntryViewModel.PrefillRequest) {
        // Completes only after onPrefillRequest returns; nothing is buffered or filtered here.
        model.onPrefillRequest(request)
    }
}
