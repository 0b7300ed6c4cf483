/*
 * Turns a per-row content-type function into an index lookup over a fixed row list.
 */
package app.moneta.feature.operations.recurring

import app.moneta.feature.operations.recurring.logic.RecurringRowUi

internal class ItemContentTypeOf(
  private val contentType: (RecurringRowUi) -> Any?,
  private val items: List<RecurringRowUi>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
