package app.moneta.feature.operations.entry

import app.moneta.feature.operations.entry.logic.PrefillState

// Fetches the prefill for a pending request; no request yields no result.
internal class PrefillRequestFetcher(
  private val model: EntryViewModel,
) {
  /**
   * Suspends until the model's fetch completes; only the request key reaches the model.
   */
  suspend fun fetch(request: EntryViewModel.PrefillRequest?): PrefillState.Keyed? = request?.let { model.fetchPrefill(it.key) }
}
