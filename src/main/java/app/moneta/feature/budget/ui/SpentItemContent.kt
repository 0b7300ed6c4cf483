/*
 * Renders one operation line of a spending breakdown as a dense OperationRow, taking the item at
 * the given index and labelling it with names from the ready budget state.
 */
package app.moneta.feature.budget.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.moneta.core.budget.BreakdownLine
import app.moneta.core.designsystem.component.AmountKind
import app.moneta.core.designsystem.component.OperationAvatar
import app.moneta.core.designsystem.component.OperationRow
import app.moneta.core.model.operation.OperationKind
import app.moneta.feature.budget.state.BudgetUiState
import app.moneta.feature.budget.state.EnvelopeUi

public class SpentItemContent(
    private val items: List<Any?>,
    private val state: BudgetUiState.Ready,
    private val envelope: EnvelopeUi,
) {
    @Composable
    public operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item at this index must be an OperationLine; any other type throws
        // ClassCastException.
        val line = items[index] as BreakdownLine.OperationLine
        OperationRow(
            title = line.operationTitle(
                state.names,
                false,
            ),
            subtitle = line.operationCaption(state.names),
            avatar = if (line.kind == OperationKind.TRANSFER) {
                OperationAvatar.Transfer
            } else {
                OperationAvatar.Category(
                    icon = envelope.visual.icon,
                    color = envelope.visual.color,
                )
            },
            amount = -line.amount,
            amountKind = AmountKind.Expense,
            onClick = {},
            secondaryAmount = state.names.operations[line.operationId]?.purchase,
            secondaryPrefix = "\u0438\u0437",
            dense = true,
        )
    }
}
