/*
 * Adds the import destination to a navigation graph, so navigating to an ImportRoute shows
 * ImportRouteScreen with the shared navigator.
 */
package app.moneta.feature.imports.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import app.moneta.core.navigation.ImportRoute
import app.moneta.core.navigation.Navigator
import app.moneta.feature.imports.ui.ImportRouteScreen

fun NavGraphBuilder.importGraph(navigator: Navigator) {
    // The reified route type keys this destination.
    composable<ImportRoute> {
        ImportRouteScreen(navigator)
    }
}
