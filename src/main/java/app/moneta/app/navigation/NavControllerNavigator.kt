package app.moneta.app.navigation

import androidx.navigation.NavHostController

import app.moneta.core.navigation.Navigator
import app.moneta.core.navigation.Route

/**
 * Реализация [Navigator] поверх `NavHostController`.
 */
class NavControllerNavigator(
    private val navController: NavHostController,
) : Navigator {

    /**
     * Гасит повторную навигацию на тот же маршрут, пока вершина back stack'а — запись, которую он открыл
     * (иначе быстрый двойной тап пушит дубль). Логика вынесена в [RepeatNavigationGuard]; этот класс
     * только передаёт ей маршрут и id вершины back stack'а.
     */
    private val repeatGuard = RepeatNavigationGuard()

    override fun navigateTo(route: Route) {
        // Read before navigating. This is the entry the same route would still be sitting on after
        // a double tap.
        val topEntryId = navController.currentBackStackEntry?.id
        if (!repeatGuard.allows(route, topEntryId)) return
        navController.navigate(route)
        // Read after navigate, so the id belongs to the entry this route just opened.
        repeatGuard.remember(route, navController.currentBackStackEntry?.id)
    }

    override fun navigateBack() {
        // Видимая запись, которой уже нет в back stack'е, означает идущую транзицию pop — тогда ничего не делаем.
        val leaving = navController.visibleEntries.value.filterNot { it in navController.currentBackStack.value }
        if (leaving.isNotEmpty()) return
        if (navController.previousBackStackEntry == null) return // лишний pop дал бы пустой хост
        navController.popBackStack()
    }
}
