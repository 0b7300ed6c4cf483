package app.moneta.feature.operations.entry

/** Merges a fetched [name] into a [EntryUiState.Ready] state. */
private class ReadyAuthorUpdater {
    /**
     * Non-Ready states and a null name pass through unchanged, keeping any earlier name.
     */
    suspend operator fun invoke(state: EntryUiState, name: String?): EntryUiState =
        if (state is EntryUiState.Ready && name != null) state.copy(authorName = name) else state
}
