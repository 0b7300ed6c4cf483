/*
 * Click action for a flow row that opens the editor of the flow's operation.
 */
package app.moneta.feature.analytics.ui

import app.moneta.core.analytics.AnalyticsFlow
import app.moneta.core.navigation.OperationEditorRoute
import app.moneta.feature.analytics.navigation.ReportNav

/** Строка flow → экран операции (редактор). */
private class OpsFlowOpenAction(val nav: ReportNav, val flow: AnalyticsFlow) : () -> Unit {
    override fun invoke() {
        // The route gets the raw id as a string.
        nav.open(OperationEditorRoute(flow.operationId.raw.toString()))
    }
}
