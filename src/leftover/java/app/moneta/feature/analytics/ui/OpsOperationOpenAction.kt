/*
 * Click action for an operation row that opens the operation editor for it.
 */
package app.moneta.feature.analytics.ui

import app.moneta.core.model.operation.Operation
import app.moneta.core.navigation.OperationEditorRoute
import app.moneta.feature.analytics.navigation.ReportNav

/** Строка операции → экран операции (редактор). */
private class OpsOperationOpenAction(val nav: ReportNav, val operation: Operation) : () -> Unit {
    override fun invoke() {
        // Same editor route as the flow-row action, keyed by the raw id as a string.
        nav.open(OperationEditorRoute(operation.id.raw.toString()))
    }
}
