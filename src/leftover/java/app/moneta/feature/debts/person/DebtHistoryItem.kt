/*
 * Renders one debt history entry in a lazy list as an operation row, with the balance after it,
 * opening that operation when tapped.
 */
package app.moneta.feature.debts.person

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.moneta.core.designsystem.component.OperationRow
import app.moneta.core.model.operation.OperationId
import app.moneta.feature.debts.logic.DebtHistoryRowUi

@Composable
private fun LazyItemScope.DebtHistoryItem(
    items: List<DebtHistoryRowUi>,
    index: Int,
    onOpenOperation: (OperationId) -> Unit,
) {
    // Index must lie within items, or the lookup throws IndexOutOfBoundsException.
    val ui = items[index]
    OperationRow(
        title = ui.title,
        supporting = ui.subtitle,
        avatar = ui.avatar,
        amount = ui.amount,
        amountKind = ui.amountKind,
        onClick = { onOpenOperation(ui.operationId) },
        saldoAfter = ui.saldoAfter,
        saldoLabel = "сальдо",
    )
}
