/*
 * Adds a type-safe Compose destination for SyncRoute, showing SyncScreen and sending its back
 * action to the navigator's navigateBack.
 */
package app.moneta.feature.sync.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable

import app.moneta.core.navigation.Navigator
import app.moneta.core.navigation.SyncRoute
import app.moneta.feature.sync.ui.SyncScreen

/** Registers the sync screen under [SyncRoute]. */
fun NavGraphBuilder.syncGraph(navigator: Navigator) {
    composable<SyncRoute> {
        SyncScreen(onBack = navigator::navigateBack)
    }
}
