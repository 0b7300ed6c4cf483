/*
 * Shows one recurring-rule row by index, drawn at 64% opacity so it looks dimmed, and forwards
 * taps as the row's id.
 */
package app.moneta.feature.operations.recurring

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha

import app.moneta.core.model.recurring.RecurringOperationId
import app.moneta.feature.operations.recurring.logic.RecurringRowUi

@Composable
internal fun LazyItemScope.RuleItemFaded(items: List<RecurringRowUi>, index: Int, onOpen: (RecurringOperationId) -> Unit) {
  val ui = items[index]
  // Alpha only fades the drawing, so the row stays clickable.
  RuleRow(ui, onClick = { onOpen(ui.id) }, modifier = Modifier.alpha(0.64f))
}
