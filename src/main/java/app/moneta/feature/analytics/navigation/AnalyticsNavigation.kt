/*
 * Wires the analytics section into a Compose navigation graph and gives its screens a way to build
 * report view models. analyticsGraph registers one destination per analytics route type, and each
 * destination hands its route to AnalyticsScreen, which picks the matching screen. Every screen
 * gets the same ReportNav, so it can go back or open another route without holding the Navigator.
 * Screens call reportViewModel to get a ReportViewModel that combines the shared AnalyticsSession
 * with that report's own compute function.
 */
package app.moneta.feature.analytics.navigation

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import app.moneta.core.analytics.AnalyticsBook
import app.moneta.core.analytics.AnalyticsPeriod
import app.moneta.core.navigation.AnalyticsCalendarRoute
import app.moneta.core.navigation.AnalyticsCapitalRoute
import app.moneta.core.navigation.AnalyticsCategoriesRoute
import app.moneta.core.navigation.AnalyticsCategoryRoute
import app.moneta.core.navigation.AnalyticsCompareRoute
import app.moneta.core.navigation.AnalyticsIncomeExpenseRoute
import app.moneta.core.navigation.AnalyticsOpsRoute
import app.moneta.core.navigation.AnalyticsPaceRoute
import app.moneta.core.navigation.AnalyticsPlanFactRoute
import app.moneta.core.navigation.AnalyticsRecurringRoute
import app.moneta.core.navigation.AnalyticsReserveRoute
import app.moneta.core.navigation.AnalyticsRoute
import app.moneta.core.navigation.AnalyticsTopRoute
import app.moneta.core.navigation.AnalyticsTrendsRoute
import app.moneta.core.navigation.AnalyticsWhyRoute
import app.moneta.core.navigation.Navigator
import app.moneta.core.navigation.Route
import app.moneta.feature.analytics.state.AnalyticsSession
import app.moneta.feature.analytics.state.ReportViewModel
import app.moneta.feature.analytics.ui.CalendarScreen
import app.moneta.feature.analytics.ui.CapitalScreen
import app.moneta.feature.analytics.ui.CategoriesScreen
import app.moneta.feature.analytics.ui.CategoryScreen
import app.moneta.feature.analytics.ui.CompareScreen
import app.moneta.feature.analytics.ui.IncomeExpenseScreen
import app.moneta.feature.analytics.ui.OpsScreen
import app.moneta.feature.analytics.ui.PaceScreen
import app.moneta.feature.analytics.ui.PlanFactScreen
import app.moneta.feature.analytics.ui.RecurringScreen
import app.moneta.feature.analytics.ui.ReserveScreen
import app.moneta.feature.analytics.ui.SummaryScreen
import app.moneta.feature.analytics.ui.TopScreen
import app.moneta.feature.analytics.ui.TrendsScreen
import app.moneta.feature.analytics.ui.WhyScreen
import org.koin.compose.koinInject

/**
 * Registers the analytics subtree. The hub (summary) is the section entry
 * point; each hub row is its own route.
 */
fun NavGraphBuilder.analyticsGraph(navigator: Navigator) {
    // Built once for the whole graph and shared by every destination. The two function references
    // are passed by position, so they bind to ReportNav's first two parameters in this order: back
    // first, then navigate-to.
    val nav = ReportNav(
        navigator::navigateBack,
        navigator::navigateTo,
    )
    // Routes without arguments are passed as their singleton object, because there is nothing to
    // decode from the back stack entry.
    composable<AnalyticsRoute> { AnalyticsScreen(AnalyticsRoute, nav) }
    // Routes that carry arguments (pace, category, why, ops) are decoded from the back stack entry
    // with toRoute, so the screen receives the values it was opened with.
    composable<AnalyticsPaceRoute> { AnalyticsScreen(it.toRoute<AnalyticsPaceRoute>(), nav) }
    composable<AnalyticsTrendsRoute> { AnalyticsScreen(AnalyticsTrendsRoute, nav) }
    composable<AnalyticsCategoriesRoute> { AnalyticsScreen(AnalyticsCategoriesRoute, nav) }
    composable<AnalyticsCategoryRoute> { AnalyticsScreen(it.toRoute<AnalyticsCategoryRoute>(), nav) }
    composable<AnalyticsWhyRoute> { AnalyticsScreen(it.toRoute<AnalyticsWhyRoute>(), nav) }
    composable<AnalyticsOpsRoute> { AnalyticsScreen(it.toRoute<AnalyticsOpsRoute>(), nav) }
    composable<AnalyticsCompareRoute> { AnalyticsScreen(AnalyticsCompareRoute, nav) }
    composable<AnalyticsIncomeExpenseRoute> { AnalyticsScreen(AnalyticsIncomeExpenseRoute, nav) }
    composable<AnalyticsCapitalRoute> { AnalyticsScreen(AnalyticsCapitalRoute, nav) }
    composable<AnalyticsPlanFactRoute> { AnalyticsScreen(AnalyticsPlanFactRoute, nav) }
    composable<AnalyticsReserveRoute> { AnalyticsScreen(AnalyticsReserveRoute, nav) }
    composable<AnalyticsTopRoute> { AnalyticsScreen(AnalyticsTopRoute, nav) }
    composable<AnalyticsCalendarRoute> { AnalyticsScreen(AnalyticsCalendarRoute, nav) }
    composable<AnalyticsRecurringRoute> { AnalyticsScreen(AnalyticsRecurringRoute, nav) }
}

/**
 * Resolves the concrete screen for a route; fails for any route that is not
 * an analytics destination.
 */
@Composable
fun AnalyticsScreen(route: Route, nav: ReportNav) {
    // Argument-free routes match by equality and routes with arguments match by type with is; the
    // first matching branch wins. A new route needs both a composable registration above and a
    // branch here, or composing it reaches the error branch.
    when {
        route == AnalyticsRoute -> SummaryScreen(nav)
        route is AnalyticsPaceRoute -> PaceScreen(route, nav)
        route == AnalyticsTrendsRoute -> TrendsScreen(nav)
        route == AnalyticsCategoriesRoute -> CategoriesScreen(nav)
        route is AnalyticsCategoryRoute -> CategoryScreen(route, nav)
        route is AnalyticsWhyRoute -> WhyScreen(route, nav)
        route is AnalyticsOpsRoute -> OpsScreen(route, nav)
        route == AnalyticsCompareRoute -> CompareScreen(nav)
        route == AnalyticsIncomeExpenseRoute -> IncomeExpenseScreen(nav)
        route == AnalyticsCapitalRoute -> CapitalScreen(nav)
        route == AnalyticsPlanFactRoute -> PlanFactScreen(nav)
        route == AnalyticsReserveRoute -> ReserveScreen(nav)
        route == AnalyticsTopRoute -> TopScreen(nav)
        route == AnalyticsCalendarRoute -> CalendarScreen(nav)
        route == AnalyticsRecurringRoute -> RecurringScreen(nav)
        else -> error("Not an analytics route: $route")
    }
}

/**
 * Creates a [ReportViewModel] stored under [key] in the current
 * ViewModelStoreOwner, wiring the [AnalyticsSession] plus this report's own
 * compute.
 */
@Composable
internal inline fun <P, T> reportViewModel(
    key: String,
    initialParams: P,
    noinline compute: (AnalyticsBook, AnalyticsPeriod, P) -> T,
): ReportViewModel<P, T> {
    // The same session type is injected for every report, and only compute differs per report.
    val session = koinInject<AnalyticsSession>()
    // viewModel returns the instance already stored under key if there is one, so this initializer
    // runs only on first use. On later calls, initialParams and compute are ignored, and two
    // reports that share a key in one owner get the same model.
    return viewModel(key = key) {
        // compute is noinline because the view model stores it instead of calling it inline.
        ReportViewModel(session, initialParams, compute = compute)
    }
}
