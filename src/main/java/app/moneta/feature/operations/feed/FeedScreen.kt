/*
 * Renders the operations feed in Compose. FeedRoute gets OperationsFeedViewModel from Koin,
 * collects its state into FeedScreen and sends the view model's one-off events to a bottom
 * snackbar host. FeedScreen draws a title bar and, once the state is Content, a scrolling row of
 * filter chips and the feed list; each menu pick goes back to a view model setter, which emits new
 * state. FeedList keeps a scroll position per filter, asks for more items as the user nears the
 * end and offers a chip to jump back to the anchor item. It also opens a bottom sheet for a
 * selected recurring occurrence, whose actions navigate or call the view model.
 */
package app.moneta.feature.operations.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxDefaults
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.moneta.core.designsystem.component.DialogSystemBars
import app.moneta.core.designsystem.component.MtFilterChip
import app.moneta.core.designsystem.component.PlannedSheetContent
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.operation.OperationId
import app.moneta.core.model.recurring.OccurrenceKey
import app.moneta.core.model.tag.TagId
import app.moneta.core.navigation.Navigator
import app.moneta.core.navigation.OperationEditorRoute
import app.moneta.core.navigation.RecurringFormRoute
import app.moneta.core.navigation.RecurringRoute

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import org.koin.compose.viewmodel.koinViewModel
import kotlinx.datetime.YearMonth

/**
 * Connects navigation and view model actions to the stateless FeedScreen. Route arguments are
 * passed as strings: the operation id for opening, and the rule id plus the occurrence date for
 * posting an occurrence through the editor.
 */
@Composable
fun FeedRoute(navigator: Navigator, start: FeedStart = FeedStart()) {
    // koinViewModel ties the instance to the current ViewModelStoreOwner, so it survives
    // recomposition and configuration changes.
    val viewModel: OperationsFeedViewModel = koinViewModel()
    val state by viewModel.state.collectAsState()
    // Remembered so the host and its queued messages outlive recompositions.
    val feedback = remember { SnackbarHostState() }

    // Keyed on the view model, so collection starts once and restarts only if the instance
    // changes; the effect's scope is handed to showMessage along with each event.
    LaunchedEffect(viewModel) {
        viewModel.events.collect { feedback.showMessage(this, viewModel, it) }
    }
    // A Box so the snackbar host can overlay the screen and align to its bottom edge.
    Box(Modifier.fillMaxSize()) {
        FeedScreen(
            state = state, start = start,
            onOpen = { navigator.navigateTo(OperationEditorRoute(operationId = it.value.toString())) },
            onMonth = viewModel::setMonth, onAccount = viewModel::setAccount,
            onCategory = viewModel::setCategory, onTag = viewModel::setTag,
            onLoadMore = viewModel::loadMore, onDelete = viewModel::delete,
            onRecurringList = { navigator.navigateTo(RecurringRoute) },
            onPost = { navigator.navigateTo(OperationEditorRoute(recurringId = it.recurringOperationId.value.toString(), occurrenceDate = it.date.toString())) },
            onSkip = viewModel::skip,
            onRule = { navigator.navigateTo(RecurringFormRoute(it.recurringOperationId.value.toString())) },
        )
        // The host is lifted by SnackbarBottom, which is the same 88dp that FabSpace leaves at the
        // end of the list.
        SnackbarHost(
            hostState = feedback,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = SnackbarBottom),
        ) { FeedSnackbar(it) }
    }
}

@Composable
private fun FeedScreen(
    state: FeedUiState,
    start: FeedStart,
    onOpen: (OperationId) -> Unit,
    onMonth: (YearMonth?) -> Unit,
    onAccount: (AccountId?) -> Unit,
    onCategory: (CategoryId?) -> Unit,
    onTag: (TagId?) -> Unit,
    onLoadMore: () -> Unit,
    onDelete: (OperationId) -> Unit,
    onRecurringList: () -> Unit,
    onPost: (OccurrenceKey) -> Unit,
    onSkip: (OccurrenceKey) -> Unit,
    onRule: (OccurrenceKey) -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(64.dp)
                .padding(start = Spacing.space4, end = Spacing.space1),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Операции",
                modifier = Modifier.weight(1f),
                color = MonetaTheme.colors.onSurface,
                style = MonetaTheme.typography.headlineSmall,
            )
            IconButton(
                onClick = onRecurringList,
                modifier = Modifier.semantics { contentDescription = "Регулярные операции" },
            ) { RecurringIcon() }
        }
        // While the state is Loading, only the title bar is shown; filters and the list appear
        // with Content.
        when (state) {
            FeedUiState.Loading -> Unit
            is FeedUiState.Content -> {
                FilterChips(state, onMonth, onAccount, onCategory, onTag)
                FeedList(state, start, onOpen, onLoadMore, onDelete, onPost, onSkip, onRule)
            }
        }
    }
}

/**
 * Each chip shows a precomputed label from state.chips and a menu from state.menus. A chip counts
 * as selected exactly when its filter field in state.filter is non-null.
 */
@Composable
private fun FilterChips(
    state: FeedUiState.Content,
    onMonth: (YearMonth?) -> Unit,
    onAccount: (AccountId?) -> Unit,
    onCategory: (CategoryId?) -> Unit,
    onTag: (TagId?) -> Unit,
) {
    val filter = state.filter
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = Spacing.space4, vertical = Spacing.space1),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space1),
        verticalAlignment = Alignment.Top,
    ) {
        FilterChip(state.chips.month, filter.month != null, state.menus.months, "Всё время", onMonth)
        FilterChip(
            state.chips.account,
            filter.accountId != null,
            state.menus.accounts,
            "Все счета",
            onAccount,
        )
        FilterChip(
            state.chips.category,
            filter.categoryId != null,
            state.menus.categories,
            "Все категории",
            onCategory,
        )
        FilterChip(state.chips.tag, filter.tagId != null, state.menus.tags, "Все метки", onTag)
    }
}

@Composable
private fun <T : Any> FilterChip(
    label: String,
    selected: Boolean,
    items: List<FilterItem<T>>,
    resetLabel: String?,
    onPick: (T?) -> Unit,
) {
    // Remembered per call site, so each chip's menu opens and closes on its own.
    var expanded by remember { mutableStateOf(false) }
    Box {
        // Tapping the chip only opens the menu; the value is chosen by the menu items below.
        MtFilterChip(label, selected, { expanded = true }, Modifier, true, true)
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The reset entry appears only when resetLabel is non-null. Every caller in
            // FilterChips passes a label, so every menu starts with a reset entry.
            if (resetLabel != null) {
                DropdownMenuItem(
                    text = { Text(resetLabel) },
                    onClick = {
                        expanded = false
                        onPick(null)
                    },
                )
            }
            // Items with indented set are shifted by Spacing.space4; the others start flush.
            items.forEach { item ->
                DropdownMenuItem(
                    text = {
                        Text(
                            item.label,
                            modifier = Modifier.padding(
                                start = if (item.indented) Spacing.space4 else 0.dp,
                            ),
                        )
                    },
                    onClick = {
                        expanded = false
                        onPick(item.value)
                    },
                )
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FeedList(
    state: FeedUiState.Content,
    start: FeedStart,
    onOpen: (OperationId) -> Unit,
    onLoadMore: () -> Unit,
    onDelete: (OperationId) -> Unit,
    onPost: (OccurrenceKey) -> Unit,
    onSkip: (OccurrenceKey) -> Unit,
    onRule: (OccurrenceKey) -> Unit,
) {
    // An empty feed returns early, so no list state, load-more effect or sheet is created.
    if (state.isEmpty) {
        EmptyFeed(state.emptyTitle)
        return
    }
    val items = state.timeline.items
    val filter = state.filter
    // Keyed on the filter, so each filter change builds a fresh list state. It starts at index 0
    // when start.atTop is set, otherwise at the current anchor; for example, an anchorIndex of 12
    // makes item 12 the first visible one.
    val listState = remember(filter) {
        LazyListState(
            firstVisibleItemIndex = if (start.atTop) 0 else state.timeline.anchorIndex,
        )
    }
    // These wrappers let the long-lived effect and derived state read the latest hasMore and
    // anchor without restarting.
    val hasMore by rememberUpdatedState(state.hasMore)
    val anchor by rememberUpdatedState(state.timeline.anchorIndex)
    // Bound to this composition and cancelled when FeedList leaves it; used for scrolling.
    val scope = rememberCoroutineScope()
    // The initial selection is the key of the first recurring item whose rule id equals
    // start.sheetOfRule, or null if none matches. With no remember keys, this lookup runs only on
    // first composition.
    val selectedOccurrenceState = remember {
        mutableStateOf(
            start.sheetOfRule?.let { ruleId ->
                items
                    .filterIsInstance<FeedItem.Recurring>()
                    .firstOrNull { it.row.key.recurringOperationId == ruleId }
                    ?.key
            },
        )
    }

    // Restarts whenever listState is replaced, that is, on every filter change.
    LaunchedEffect(listState) {
        // Emits the item count once the last visible item is close to the end, -1 otherwise.
        snapshotFlow {
            val layout = listState.layoutInfo
            // The index of the last visible item, or -1 when nothing is laid out.
            val last = layout.visibleItemsInfo.lastOrNull()?.index ?: -1
            // With 100 items and LoadAheadItems of 20, a last visible index of 80 or more emits
            // 100, and anything lower emits -1. The count includes the trailing fab-space item.
            if (last >= layout.totalItemsCount - LoadAheadItems) layout.totalItemsCount else -1
        }
            .distinctUntilChanged()
            .filter { it >= 0 && hasMore }
            .collect { _ -> onLoadMore() }
    }
    // Keyed on the list state, so a filter change reads the new list's position.
    val showToday by remember(listState) {
        // For example, with anchor 12 the chip shows while the first visible index is 0 to 11 and
        // hides from 12 on. An anchor of 0 never shows it.
        derivedStateOf { anchor > 0 && listState.firstVisibleItemIndex < anchor }
    }
    Box(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxSize(), state = listState) {
            // Stable keys keep per-item state, such as swipe state, attached to the right item as
            // pages load. LazyColumn requires keys to be unique, including against "fab-space".
            items(items, key = { it.key }) { item ->
                FeedListItem(
                    item,
                    scope,
                    listState,
                    onSkip,
                    onPost,
                    onDelete,
                    selectedOccurrenceState,
                    onOpen,
                )
            }
            item(key = "fab-space") { FabSpace() }
        }
        if (showToday) {
            TodayChip(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = Spacing.space4),
            ) { scope.launch { listState.scrollToAnchor(anchor) } }
        }
    }

    // The sheet is shown only while the selected key still matches a recurring item in the current
    // list. If that item drops out, the sheet disappears but the key stays stored.
    val selectedOccurrence = items
        .filterIsInstance<FeedItem.Recurring>()
        .firstOrNull { it.key == selectedOccurrenceState.value }
    if (selectedOccurrence != null) {
        // skipPartiallyExpanded makes the sheet open straight to full height.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // Clearing the selection on dismiss removes the sheet from composition.
        ModalBottomSheet(
            onDismissRequest = { selectedOccurrenceState.value = null },
            sheetState = sheetState,
            shape = MtShapes.sheet,
            containerColor = MonetaTheme.colors.surfaceContainerLow,
            scrimColor = MonetaTheme.colors.scrim,
        ) {
            DialogSystemBars()
            // Each action first clears the selection, closing the sheet, then reports the
            // occurrence's row key to the matching callback.
            PlannedSheetContent(
                ui = selectedOccurrence.sheet,
                onPost = {
                    selectedOccurrenceState.value = null
                    onPost(selectedOccurrence.row.key)
                },
                onSkip = {
                    selectedOccurrenceState.value = null
                    onSkip(selectedOccurrence.row.key)
                },
                onRule = {
                    selectedOccurrenceState.value = null
                    onRule(selectedOccurrence.row.key)
                },
            )
        }
    }
}

/**
 * A full-width, 28dp tappable row that centres an expand_less icon and the title, both in the
 * theme's planned color.
 */
@Composable
fun AnchorButton(title: String, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(28.dp)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space1, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MtIcon(
            "expand_less",
            size = 18.dp,
            tint = MonetaTheme.extendedColors.planned,
        )
        Text(
            title,
            color = MonetaTheme.extendedColors.planned,
            style = MonetaTheme.typography.bodySmall,
        )
    }
}

/**
 * A raised chip with a downward arrow and a label. FeedList draws it over the list's bottom edge.
 */
@Composable
private fun TodayChip(modifier: Modifier, onClick: () -> Unit) {
    val colors = MonetaTheme.colors
    Surface(
        onClick = onClick,
        modifier = modifier.height(32.dp),
        shape = MtShapes.sm,
        color = colors.secondaryContainer,
        contentColor = colors.onSecondaryContainer,
        shadowElevation = 6.dp,
    ) {
        Row(
            Modifier.padding(horizontal = Spacing.space3),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MtIcon(
                "arrow_downward",
                size = 18.dp,
                tint = colors.onSecondaryContainer,
            )
            Text(
                "\u041a \u0441\u0435\u0433\u043e\u0434\u043d\u044f",
                color = colors.onSecondaryContainer,
                style = MonetaTheme.typography.labelLarge,
            )
        }
    }
}

/**
 * When enabled is false, content is drawn as is, with no swipe handling at all.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SwipeToDelete(enabled: Boolean, onDelete: () -> Unit, content: @Composable () -> Unit) {
    if (!enabled) {
        content()
        return
    }
    val colors = MonetaTheme.colors
    // The dismiss lambda reads this holder, so it always calls the latest onDelete even though the
    // box state is remembered once.
    val currentOnDelete = rememberUpdatedState(onDelete)
    val threshold = SwipeToDismissBoxDefaults.positionalThreshold
    // Remembered without keys, so the threshold captured on first composition is kept for this
    // item.
    val state = remember {
        SwipeToDismissBoxState(SwipeToDismissBoxValue.Settled, threshold)
    }
    SwipeToDismissBox(
        state = state,
        backgroundContent = {
            Row(
                Modifier
                    .fillMaxSize()
                    .background(colors.errorContainer)
                    .padding(end = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MtIcon(
                    "delete",
                    tint = colors.onErrorContainer,
                )
                Text(
                    "Удалить",
                    color = colors.onErrorContainer,
                    style = MonetaTheme.typography.labelLarge,
                )
            }
        },
        enableDismissFromStartToEnd = false,
        onDismiss = { currentOnDelete.value() },
    ) {
        // The opaque surface hides the error-colored backdrop until the row is swiped aside.
        Box(Modifier.background(colors.surface)) { content() }
    }
}

/** Snackbar ленты в инверсных цветах темы и форме xs, с отступом 12dp по бокам. */
@Composable
private fun FeedSnackbar(data: SnackbarData) {
    val colors = MonetaTheme.colors
    Snackbar(
        data,
        modifier = Modifier.padding(horizontal = 12.dp),
        shape = MtShapes.xs,
        containerColor = colors.inverseSurface,
        contentColor = colors.inverseOnSurface,
        actionColor = colors.inversePrimary,
    )
}

/** Иконка event_repeat в цвете onSurfaceVariant. */
@Composable
private fun RecurringIcon() {
    MtIcon(
        "event_repeat",
        tint = MonetaTheme.colors.onSurfaceVariant,
    )
}

/** Пустое место 88dp в конце списка, чтобы его край прокручивался выше FAB. */
@Composable
private fun FabSpace() {
    Spacer(Modifier.height(88.dp))
}

/**
 * Centres the given title above a fixed hint, both with centred text, within horizontal
 * Spacing.space6 padding.
 */
@Composable
private fun EmptyFeed(title: String) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = Spacing.space6),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            title,
            color = MonetaTheme.colors.onSurface,
            style = MonetaTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
        )
        Text(
            "Нажмите +, чтобы добавить",
            modifier = Modifier.padding(top = Spacing.space1),
            color = MonetaTheme.colors.onSurfaceVariant,
            style = MonetaTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * How close the last visible item must be to the end of the list, counted in items, before more
 * are requested.
 */
private const val LoadAheadItems = 20
/**
 * Matches FabSpace's 88dp, so snackbars sit at the same height as the space kept for the FAB.
 */
private val SnackbarBottom = 88.dp
