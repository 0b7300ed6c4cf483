package app.moneta.feature.operations.entry

import app.moneta.feature.operations.entry.logic.PrefillState

import kotlinx.coroutines.flow.FlowCollector

// Feeds each fetched prefill back into the model; empty results are skipped.
internal class PrefillResultCollector(
  private val model: EntryViewModel,
) : FlowCollector<PrefillState.Keyed?> {
  /**
   * Null values stop here, so onPrefillResult only ever receives a keyed prefill.
   */
  override suspend fun emit(value: PrefillState.Keyed?) {
    if (value != null) model.onPrefillResult(value)
  }
}
