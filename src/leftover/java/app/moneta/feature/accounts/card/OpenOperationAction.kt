/*
 * Callback bound to one operation row: calling it passes that row's id to onOpenOperation.
 */
package app.moneta.feature.accounts.card

import app.moneta.core.model.operation.OperationId

internal class OpenOperationAction(
    private val onOpenOperation: (OperationId) -> Unit,
    private val row: AccountOperationRow,
) : () -> Unit {
    override fun invoke() {
        onOpenOperation(row.id)
    }
}
