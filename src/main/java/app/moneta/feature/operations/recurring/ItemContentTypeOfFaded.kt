/*
 * Maps an index to a row's content type through the captured row list; an out-of-range index
 * throws.
 */
package app.moneta.feature.operations.recurring

import app.moneta.feature.operations.recurring.logic.RecurringRowUi

internal class ItemContentTypeOfFaded(
  private val contentType: (RecurringRowUi) -> Any?,
  private val items: List<RecurringRowUi>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
