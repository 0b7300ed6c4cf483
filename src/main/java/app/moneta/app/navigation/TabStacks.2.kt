package app.moneta.app.navigation

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavGraph

import app.moneta.core.navigation.CurrencyCalculatorRoute
import app.moneta.core.navigation.DebtEntryRoute
import app.moneta.core.navigation.ImportRoute
import app.moneta.core.navigation.OperationEditorRoute
import app.moneta.core.navigation.RecurringFormRoute
import app.moneta.core.navigation.Route

import kotlin.reflect.KClass

/**
 * Positional index of the first main tab.
 */
const val FIRST_TAB = 0

/**
 * Routes that must be presented full-screen without the bottom navigation bar.
 */
private val barlessRoutes: List<KClass<out Route>> = listOf(
    OperationEditorRoute::class,
    DebtEntryRoute::class,
    ImportRoute::class,
    CurrencyCalculatorRoute::class,
    RecurringFormRoute::class,
)

/** Back-stack filtered to real screens — every NavGraph node is dropped. */
val List<NavBackStackEntry>.screens: List<NavBackStackEntry>
    get() = filterNot { it.destination is NavGraph }

/**
 * Whether the bottom navigation bar should render for this tab's back-stack.
 *
 * The bar is hidden as soon as any entry of the stack is one of the barless routes.
 *
 * An empty stack counts as shown.
 */
val List<NavBackStackEntry>.showsNavigationBar: Boolean
    get() = isEmpty() || barlessRoutes.none { kclass -> any { it.destination.hasRoute(kclass) } }
