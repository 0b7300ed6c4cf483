package app.moneta.app.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.compose.rememberNavController
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.rememberNavigationEventState

import app.moneta.core.designsystem.component.MtFab
import app.moneta.core.designsystem.component.MtNavigationBar
import app.moneta.core.designsystem.component.NavItem
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.model.common.JoinLink
import app.moneta.core.model.common.JoinLinkInbox
import app.moneta.core.navigation.AccountsRoute
import app.moneta.core.navigation.AnalyticsRoute
import app.moneta.core.navigation.BudgetRoute
import app.moneta.core.navigation.DebtPersonRoute
import app.moneta.core.navigation.DebtsRoute
import app.moneta.core.navigation.OperationEditorRoute
import app.moneta.core.navigation.OperationsRoute
import app.moneta.core.navigation.Route
import app.moneta.core.navigation.SettingsRoute
import app.moneta.core.navigation.SyncRoute
import app.moneta.feature.operations.deletion.OperationDeletion
import app.moneta.feature.update.UpdateController
import app.moneta.feature.update.ui.UpdateSheetHost
import app.moneta.sync.client.engine.SyncEngine

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull

import org.koin.compose.getKoin
import org.koin.compose.koinInject

import kotlin.reflect.KClass

/** Bottom-nav tabs in display order. */
private val tabs = listOf(
    Tab(NavItem("Операции", "receipt_long"), OperationsRoute),
    Tab(NavItem("Счета", "account_balance_wallet"), AccountsRoute),
    Tab(NavItem("Бюджет", "donut_large"), BudgetRoute()),
    Tab(NavItem("Аналитика", "bar_chart"), AnalyticsRoute),
    Tab(NavItem("Ещё", "menu"), SettingsRoute),
)

/** Roots that show the + add-operation FAB. */
private val fabRoutes: List<KClass<out Route>> = listOf(OperationsRoute::class)

/**
 * Routes whose screens draw their own FAB: the Debts list and the per-person card. Matched via
 * `hasRoute`, so every person card matches without naming each person. On these screens the
 * snackbar is lifted clear of that FAB.
 */
private val ownFabRoutes: List<KClass<out Route>> = listOf(
    DebtsRoute::class,
    DebtPersonRoute::class,
)

/**
 * The multi-back-stack host. Owns the per-tab `NavController`s + restorable tab index ([TabStacks])
 * and a [Navigator] per tab, the bottom bar, the + FAB, system-back routing, the shell snackbar and
 * state preservation for every tab's back stack.
 */
@Composable
fun AppShell() {
    // rememberNavController is called once per tab in a loop, so the tabs list must keep a fixed
    // size and order. Controllers are index-aligned with tabs, and that index is what selected
    // stores.
    val controllers = tabs.map { rememberNavController() }
    // `rememberSaveable` persists the selected tab index; the NavControllers keep the back stacks.
    val selected = rememberSaveable { mutableIntStateOf(FIRST_TAB) }
    // tabs.map builds a new list on every composition, but List equality compares elements, and
    // the elements are the same remembered controllers. So TabStacks and the navigators survive
    // recomposition.
    val stacks = remember(controllers) { TabStacks(controllers, selected) }
    // One Navigator per tab, bound to that tab's controller.
    val tabNavigators = remember(controllers) { controllers.map { NavControllerNavigator(it) } }
    val selectedNavigator = tabNavigators[stacks.selected]
    val backStackEntries = stacks.current.currentBackStack.collectAsState().value.screens

    // Visibility reads the destination on top of the active tab's back stack.
    val currentDestination = backStackEntries.lastOrNull()?.destination
    // hierarchy includes parent graphs, so a destination nested under a listed route also matches.
    val showFab = currentDestination?.hierarchy?.any { dest ->
        fabRoutes.any { dest.hasRoute(it) }
    } == true
    // `true` when the current screen draws its own FAB, so the snackbar must lift clear of it.
    val hasOwnFab = currentDestination?.hierarchy?.any { dest ->
        ownFabRoutes.any { dest.hasRoute(it) }
    } == true

    // Per-tab saved-state key, so switching tabs doesn't drop the other tabs' state.
    val saveableStateHolder = rememberSaveableStateHolder()

    // App-lifetime deletion owner, hoisted above the tab content so it survives tab switches.
    val deletion = koinInject<OperationDeletion>()
    // Settles pending deletions when the shell's ViewModel store is cleared.
    viewModel<DeletionExitGuard>(factory = viewModelFactory { initializer { DeletionExitGuard(deletion) } })

    // Undo snackbar for the pending deletion; undoes on action, settles otherwise.
    val pendingDeletion by deletion.pending.collectAsState()
    // One host serves every snackbar here. showSnackbar suspends until dismissal and callers
    // queue, so messages and nudges wait behind the undo snackbar.
    val snackbarHostState = remember { SnackbarHostState() }
    // Re-run the effect for each new id, so a fresh deletion always shows.
    LaunchedEffect(pendingDeletion) {
        // If pending changes while this snackbar is up, this coroutine is cancelled and neither
        // undo nor settle runs here for the old id.
        val id = pendingDeletion ?: return@LaunchedEffect
        val undo = snackbarHostState.showSnackbar(
            message = "Операция удалена",
            actionLabel = "Вернуть",
            duration = SnackbarDuration.Short,
        ) == SnackbarResult.ActionPerformed
        // Only an action tap undoes. A timeout or swipe dismissal settles.
        if (undo) deletion.undo(id) else deletion.settle(id)
    }

    // Messages reported by the deletion owner.
    LaunchedEffect(deletion) {
        deletion.messages.collect { msg -> snackbarHostState.showSnackbar(msg) }
    }

    // In-app update: drives the Settings badge and the snackbar nudge.
    val updateController = koinInject<UpdateController>()
    val hasUpdate by updateController.hasUpdate.collectAsState()
    LaunchedEffect(updateController) {
        updateController.nudge.filterNotNull().collect { info ->
            // Mark the nudge as shown before the snackbar, so it is not shown twice.
            updateController.onNudgeShown(info)
            val result = snackbarHostState.showSnackbar(
                message = "Доступна версия ${info.versionName}",
                actionLabel = "Подробнее",
                duration = SnackbarDuration.Long,
            )
            // The sheet opens only on an action tap. Dismissal just ends this nudge.
            if (result == SnackbarResult.ActionPerformed) updateController.openSheet()
        }
    }

    // Join-link hand-off: the inbox is an optional root-scope singleton filled by the platform entry points.
    val koin = getKoin()
    // Both lookups run once per composition lifetime. Null means the type is not registered in the
    // root scope.
    val joinInbox = remember { koin.scopeRegistry.rootScope.getOrNull<JoinLinkInbox>() }
    // The fallback flow is remembered, so without an inbox the state stays a stable, permanently
    // null value.
    val pendingLink by (joinInbox?.pending
        ?: remember { MutableStateFlow<JoinLink?>(null) }).collectAsState()
    // Index of the Settings tab in tabs, currently 4. It would be -1 if SettingsRoute were removed
    // from tabs.
    val settingsTab = tabs.indexOfFirst { it.route == SettingsRoute }
    val onSyncScreen = currentDestination?.hasRoute(SyncRoute::class) == true
    val syncEngine = remember { koin.scopeRegistry.rootScope.getOrNull<SyncEngine>() }
    // Once SyncRoute is on top, onSyncScreen turns true and the effect returns early, so SyncRoute
    // is not pushed again on later reruns.
    LaunchedEffect(pendingLink, stacks.selected, onSyncScreen) {
        if (pendingLink == null || onSyncScreen) return@LaunchedEffect
        // If isActive throws, the engine is treated as idle and the link is still routed.
        if (syncEngine != null && runCatching { syncEngine.isActive() }.getOrDefault(false)) {
            // Sync is already running: drop the pending link instead of routing to it.
            joinInbox?.consume()
            return@LaunchedEffect
        }
        // Two steps: switch to the Settings tab first, then open Sync on the next run.
        if (stacks.selected != settingsTab) {
            // Changing stacks.selected restarts this effect because it is a key, and the rerun
            // takes the else branch.
            stacks.onTabTap(settingsTab)
        } else {
            // selectedNavigator is captured when the effect starts. After the tab switch the
            // effect restarts in the new composition, so this is the Settings tab's navigator.
            selectedNavigator.navigateTo(SyncRoute)
        }
    }

    // System back is handled here only when it would pop or move tabs (`backLeavesTab`).
    val backState = rememberNavigationEventState(currentInfo = NavigationEventInfo.None)
    // When false the handler is disabled, so system back falls through to other handlers instead
    // of being consumed here.
    val backLeavesTab = stacks.backLeavesTab(backStackEntries)
    NavigationBackHandler(
        state = backState,
        isBackEnabled = backLeavesTab,
        onBackCompleted = stacks::onBackAtTabRoot,
    )

    // The Scaffold applies only the horizontal safe-drawing insets; the content consumes the Scaffold
    // padding and then applies safe-drawing itself.
    val sidesOnly = WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal)
    // Horizontal insets reach the content through the Scaffold padding. consumeWindowInsets then
    // stops safeDrawing from adding them twice, and it also subtracts the bottom bar height from
    // the bottom inset.
    Scaffold(
        containerColor = MonetaTheme.colors.surface,
        bottomBar = {
            if (backStackEntries.showsNavigationBar) {
                // Badge the Settings tab while an update is available.
                val navItems = tabs.map { tab ->
                    if (tab.route == SettingsRoute) tab.item.copy(badge = hasUpdate) else tab.item
                }
                MtNavigationBar(items = navItems, selectedIndex = stacks.selected, onSelect = stacks::onTabTap)
            }
        },
        contentWindowInsets = sidesOnly,
    ) { padding ->
        Box(
            Modifier
                .padding(padding)
                .consumeWindowInsets(padding)
                .windowInsetsPadding(WindowInsets.safeDrawing),
        ) {
            // Only the active tab's host is composed; its state is kept under the tab index.
            saveableStateHolder.SaveableStateProvider(stacks.selected) {
                // The tab's root route is passed along with its controller, and both are indexed
                // by the same selected tab.
                AppNavHost(
                    stacks.current,
                    selectedNavigator,
                    tabs[stacks.selected].route,
                )
            }
            // The FAB sits above the snackbar in this column, so a shown snackbar appears below
            // the + FAB rather than covering it.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End,
            ) {
                // The fabRoutes and ownFabRoutes lists share no route, so this FAB and a screen's
                // own FAB never show together.
                if (showFab) {
                    MtFab(
                        onClick = { selectedNavigator.navigateTo(OperationEditorRoute()) },
                        contentDescription = "Новая операция",
                        modifier = Modifier.padding(end = 16.dp, bottom = 16.dp),
                    )
                }
                // The bottom padding is 16dp by default and 88dp on own-FAB screens, which lifts
                // the snackbar 72dp higher.
                SnackbarHost(hostState = snackbarHostState) { data ->
                    Snackbar(
                        snackbarData = data,
                        // Lift above a screen's own FAB (56dp + 16dp gap) where there is one.
                        modifier = Modifier.padding(
                            start = 12.dp,
                            end = 12.dp,
                            bottom = if (hasOwnFab) 88.dp else 16.dp,
                        ),
                        shape = MtShapes.xs,
                        containerColor = MonetaTheme.colors.inverseSurface,
                        contentColor = MonetaTheme.colors.inverseOnSurface,
                        actionColor = MonetaTheme.colors.inversePrimary,
                    )
                }
            }
        }
    }

    // The update sheet host, shown over whatever tab is active.
    UpdateSheetHost()
}
