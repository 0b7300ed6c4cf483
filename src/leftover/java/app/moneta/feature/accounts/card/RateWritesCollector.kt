package app.moneta.feature.accounts.card

import app.moneta.core.model.rate.ExchangeRate
import kotlinx.coroutines.flow.FlowCollector

// Turns every rate write into a Unit signal.
@Suppress("UndocumentedPublicClass", "MaxLineLength")
private class RateWritesCollector(
  private val downstream: FlowCollector<Unit>,
) : FlowCollector<ExchangeRate> {
  /**
   * The rate value is dropped; downstream only sees one Unit per emitted rate.
   */
  override suspend fun emit(value: ExchangeRate) = downstream.emit(Unit)
}
