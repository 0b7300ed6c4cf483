/*
 * Resolves an index to its row's key through the captured list; an out-of-range index throws.
 */
package app.moneta.feature.operations.recurring

import app.moneta.feature.operations.recurring.logic.RecurringRowUi

internal class ItemKeyOfFaded(
  private val key: (RecurringRowUi) -> Any,
  private val items: List<RecurringRowUi>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
