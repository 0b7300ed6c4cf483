/*
 * Renders the operation row at a given index as an OperationRow, copying its display fields and
 * wrapping the open callback together with that row.
 */
package app.moneta.feature.accounts.card

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.moneta.core.designsystem.component.OperationRow

private class AccountCardOperationItem(
    private val items: List<AccountOperationRow>,
    private val onOpenOperation: (Long) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val row = items[i]
        val title = row.title
        val subtitle = row.subtitle
        val avatar = row.avatar
        val amount = row.amount
        val amountKind = row.amountKind
        // Remembered against both the callback and the row, so recompositions reuse one click
        // object until either of them changes.
        val onClick = remember(onOpenOperation, row) {
            OpenOperation(onOpenOperation, row)
        }
        OperationRow(
            title = title,
            subtitle = subtitle,
            avatar = avatar,
            amount = amount,
            amountKind = amountKind,
            onClick = onClick,
        )
    }
}
