/*
 * Maps an index to the key of that row in the captured list; keys are non-null.
 */
package app.moneta.feature.operations.recurring

import app.moneta.feature.operations.recurring.logic.RecurringRowUi

internal class ItemKeyOf(
  private val key: (RecurringRowUi) -> Any,
  private val items: List<RecurringRowUi>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
