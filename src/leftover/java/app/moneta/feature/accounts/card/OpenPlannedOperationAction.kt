/*
 * Passes the operation id of a Future planned row to onOpenOperation; any other row kind throws
 * ClassCastException when called.
 */
package app.moneta.feature.accounts.card

import app.moneta.core.model.operation.OperationId

internal class OpenPlannedOperationAction(
    private val onOpenOperation: (OperationId) -> Unit,
    private val item: AccountPlannedRow,
) : () -> Unit {
    override fun invoke() {
        onOpenOperation((item as AccountPlannedRow.Future).row.id)
    }
}
