/*
 * Builds the app's NavHost on the supplied controller, starting at the route the caller picks.
 * HomeRoute is registered inline, and the remaining destinations come from the feature graph
 * builders. Every screen receives the same navigator.
 */
package app.moneta.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable

import app.moneta.app.home.HomeScreen
import app.moneta.core.navigation.HomeRoute
import app.moneta.core.navigation.Navigator
import app.moneta.core.navigation.Route
import app.moneta.feature.accounts.navigation.accountsGraph
import app.moneta.feature.analytics.navigation.analyticsGraph
import app.moneta.feature.backup.navigation.backupGraph
import app.moneta.feature.budget.navigation.budgetGraph
import app.moneta.feature.categories.navigation.categoriesGraph
import app.moneta.feature.currency.navigation.currencyGraph
import app.moneta.feature.debts.navigation.debtsGraph
import app.moneta.feature.imports.navigation.importGraph
import app.moneta.feature.operations.navigation.operationsGraph
import app.moneta.feature.sync.navigation.syncGraph

@Composable
fun AppNavHost(
    navController: NavHostController,
    navigator: Navigator,
    startDestination: Route,
) {
    // startDestination must match a destination registered in this block, otherwise Navigation
    // fails when it builds the graph.
    NavHost(
        navController = navController,
        startDestination = startDestination,
    ) {
        // This is a type-safe destination keyed by the HomeRoute class, so navigating to a
        // HomeRoute value opens HomeScreen.
        composable<HomeRoute> { HomeScreen(navigator) }
        operationsGraph(navigator)
        accountsGraph(navigator)
        debtsGraph(navigator)
        categoriesGraph(navigator)
        currencyGraph(navigator)
        budgetGraph(navigator)
        analyticsGraph(navigator)
        importGraph(navigator)
        backupGraph(navigator)
        syncGraph(navigator)
    }
}
