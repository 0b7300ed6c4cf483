/*
 * A flow that pairs each balance list from source with one fixed day through DayPairCollector.
 */
package app.moneta.feature.accounts.card

import app.moneta.core.model.account.AccountBalance
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.LocalDate

@Suppress("MaxLineLength")
private class DayPairFlow(
  private val source: Flow<List<AccountBalance>>,
  private val day: LocalDate,
) : Flow<Pair<LocalDate, List<AccountBalance>>> {
  override suspend fun collect(collector: FlowCollector<Pair<LocalDate, List<AccountBalance>>>) {
    // Each call to collect starts a new collection of source, so a cold source runs again for
    // every collector.
    source.collect(DayPairCollector(collector, day))
  }
}
