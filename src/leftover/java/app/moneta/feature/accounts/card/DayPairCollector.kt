/*
 * Tags each balance list from upstream with a fixed day before handing it on.
 */
package app.moneta.feature.accounts.card

import app.moneta.core.model.account.AccountBalance
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.LocalDate

@Suppress("UndocumentedPublicClass", "MaxLineLength")
private class DayPairCollector(
  private val downstream: FlowCollector<Pair<LocalDate, List<AccountBalance>>>,
  private val day: LocalDate,
) : FlowCollector<List<AccountBalance>> {
  /**
   * Each list goes downstream as (day, list), so every item carries the same day.
   */
  override suspend fun emit(value: List<AccountBalance>) = (downstream.emit((day to value)))
}
