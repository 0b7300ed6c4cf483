/*
 * Attaches one typed composable destination per route to a navigation graph and hands the shared
 * navigator to every screen so they can move between each other. Screens that need arguments
 * decode them from the back stack entry with toRoute before building the screen.
 */
package app.moneta.feature.operations.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import app.moneta.core.navigation.DebtEntryRoute
import app.moneta.core.navigation.Navigator
import app.moneta.core.navigation.OperationEditorRoute
import app.moneta.core.navigation.OperationsRoute
import app.moneta.core.navigation.RecurringFormRoute
import app.moneta.core.navigation.RecurringRoute
import app.moneta.feature.operations.entry.EntryRoute
import app.moneta.feature.operations.entry.RecurringPostRoute
import app.moneta.feature.operations.entry.debt.DebtEntryHost
import app.moneta.feature.operations.feed.FeedRoute
import app.moneta.feature.operations.recurring.RecurringFormRoute
import app.moneta.feature.operations.recurring.RecurringListRoute

/**
 * Mounts the Operations screens: the feed at [OperationsRoute], the operation form at
 * [OperationEditorRoute], the debt form at [DebtEntryRoute], and the recurring-plans
 * screens at [RecurringRoute] / [RecurringFormRoute].
 */
fun NavGraphBuilder.operationsGraph(navigator: Navigator) {
    composable<OperationsRoute> {
        FeedRoute(navigator)
    }
    // The editor route serves two different screens, and the choice depends only on whether a
    // recurring id is present.
    composable<OperationEditorRoute> { backStackEntry ->
        val arguments = backStackEntry.toRoute<OperationEditorRoute>()
        val recurringId = arguments.recurringId
        if (recurringId != null) {
            // A recurring id means the editor posts a planned occurrence.
            RecurringPostRoute(navigator, recurringId, arguments.occurrenceDate)
        } else {
            // Without a recurring id, the plain entry form opens with the route's operation id as
            // given, and any occurrence date is ignored.
            EntryRoute(navigator, arguments.operationId)
        }
    }
    composable<DebtEntryRoute> { backStackEntry ->
        val arguments = backStackEntry.toRoute<DebtEntryRoute>()
        // The payee id and kind come from the route and go straight to the debt host.
        DebtEntryHost(navigator, arguments.payeeId, arguments.kind)
    }
    composable<RecurringRoute> {
        RecurringListRoute(navigator = navigator)
    }
    composable<RecurringFormRoute> { backStackEntry ->
        RecurringFormRoute(navigator, backStackEntry.toRoute<RecurringFormRoute>())
    }
}
