package app.moneta.app.navigation

import androidx.compose.runtime.MutableIntState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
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
 * Состояние стеков нижних табов поверх per-tab `NavHostController`-ов (по одному на таб).
 * Индекс выбранного таба хранится в [selectedState].
 */
class TabStacks(private val controllers: List<NavHostController>, private val selectedState: MutableIntState) {
    /** Индекс выбранного таба. */
    val selected: Int get() = selectedState.intValue

    /** Стековый хост выбранного таба. */
    val current: NavHostController get() = controllers[selected]

    /**
     * Тап по другому табу выбирает его; повторный тап по выбранному сбрасывает его стек
     * к стартовому назначению (без inclusive).
     */
    fun onTabTap(index: Int) {
        // Switching tabs only changes the index. The other tab's stack stays as it was.
        if (index != selected) {
            selectedState.intValue = index
            return
        }
        // With inclusive=false the start destination stays on top. If it is not in the stack,
        // nothing is popped.
        controllers[index].popBackStack(controllers[index].graph.findStartDestination().id, false)
    }

    /**
     * «Назад» в корне не-home таба (индекс не 0) уходит на home-таб, а не выходит из приложения.
     */
    fun backLeavesTab(screens: List<NavBackStackEntry>): Boolean = selected != FIRST_TAB && screens.size <= 1

    /** Переключает на home-таб (индекс 0). */
    fun onBackAtTabRoot() {
        // The stack of the tab being left is not popped, so it reopens where it was.
        selectedState.intValue = FIRST_TAB
    }
}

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
