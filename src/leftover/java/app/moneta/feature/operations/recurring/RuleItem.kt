/*
 * Shows one recurring-rule row from a list by index and forwards taps as the row's id.
 */
package app.moneta.feature.operations.recurring

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.moneta.core.model.recurring.RecurringOperationId
import app.moneta.feature.operations.recurring.logic.RecurringRowUi

@Composable
internal fun LazyItemScope.RuleItem(items: List<RecurringRowUi>, index: Int, onOpen: (RecurringOperationId) -> Unit) {
  // An out-of-range index throws.
  val ui = items[index]
  RuleRow(ui, onClick = { onOpen(ui.id) })
}
