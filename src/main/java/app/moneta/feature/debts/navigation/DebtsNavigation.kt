/*
 * Adds two destinations to a navigation graph, the debts list and one payee's debt screen, and
 * both receive the caller's navigator.
 */
package app.moneta.feature.debts.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import app.moneta.core.navigation.DebtPersonRoute
import app.moneta.core.navigation.DebtsRoute
import app.moneta.core.navigation.Navigator
import app.moneta.feature.debts.list.DebtsScreen
import app.moneta.feature.debts.person.DebtPersonScreen

/**
 * Регистрирует экраны фичи «Долги».
 */
fun NavGraphBuilder.debtsGraph(navigator: Navigator) {
    // Type-safe destination, and this route's fields are not read.
    composable<DebtsRoute> {
        DebtsScreen(navigator = navigator)
    }
    // toRoute decodes the route from the back-stack entry's arguments to get the payee id.
    composable<DebtPersonRoute> { entry ->
        DebtPersonScreen(navigator = navigator, payeeId = entry.toRoute<DebtPersonRoute>().payeeId)
    }
}
