/*
 * Shows one account's card. The route id is parsed, and a view model is fetched for it. Depending
 * on state, the screen draws a not-found stub, an inline edit form, or a scrolling card with
 * balance, budget flag, planned rows and paged operation history. One-shot flows from the view
 * model (messages, skipped occurrences, close) are collected in effects tied to that view model
 * instance, and each emission becomes a snackbar or a back navigation. The selected planned
 * occurrence is kept as local UI state, and its bottom sheet is shown only while that key still
 * matches a recurring row in the current state. CardContent calls onLoadMore when the list nears
 * its end, so the view model can append history pages.
 */
package app.moneta.feature.accounts.card

import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.rememberNavigationEventState
import app.moneta.core.designsystem.component.Amount
import app.moneta.core.designsystem.component.AmountKind
import app.moneta.core.designsystem.component.ButtonVariant
import app.moneta.core.designsystem.component.DialogSystemBars
import app.moneta.core.designsystem.component.ListHeader
import app.moneta.core.designsystem.component.MtButton
import app.moneta.core.designsystem.component.MtExtendedFab
import app.moneta.core.designsystem.component.OperationRow
import app.moneta.core.designsystem.component.PlannedOperationRow
import app.moneta.core.designsystem.component.PlannedSheetContent
import app.moneta.core.designsystem.component.iconName
import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.formatAmount
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.designsystem.theme.withCurrencyGlyphs
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.operation.OperationId
import app.moneta.core.model.recurring.OccurrenceKey
import app.moneta.core.navigation.Navigator
import app.moneta.core.navigation.OperationEditorRoute
import app.moneta.core.navigation.RecurringFormRoute
import app.moneta.feature.accounts.editor.AccountFormContent
import app.moneta.feature.accounts.logic.approxToday
import app.moneta.feature.accounts.logic.budgetFlagHint
import app.moneta.feature.accounts.logic.budgetFlagInfo
import app.moneta.feature.accounts.ui.HeaderIconButton
import app.moneta.feature.accounts.ui.InfoPlate
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/** Prefetch threshold: how close the user must be to the end before loading the next page. */
private const val LOAD_AHEAD_ITEMS = 20

/**
 * Карточка счёта. `accountId` — строковый параметр маршрута: здесь он парсится в
 * [AccountId]; битый UUID → заглушка «Счёт не найден» без создания VM.
 */
@Composable
fun AccountCardScreen(navigator: Navigator, accountId: String) {
    // runCatching turns any parse failure of a malformed route string into null instead of a
    // thrown exception, so the check below covers both an empty and a garbled id.
    val id = runCatching { AccountId(Uuid.parse(accountId)) }.getOrNull()
    if (id == null) {
        NotFoundContent(onBack = navigator::navigateBack)
        return
    }
    // The key is the raw route string, so each distinct account id gets its own view model
    // instance in the store. parametersOf hands the already-parsed AccountId to the factory, so
    // the view model never sees the string form.
    val viewModel: AccountCardViewModel = koinViewModel(key = accountId) { parametersOf(id) }
    // collectAsState with no initial value reads the StateFlow's current value, so the first frame
    // already reflects whatever the view model holds.
    val state by viewModel.state.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // The effect is keyed on the view model, so it starts once per instance and survives
    // recompositions. showSnackbar suspends until the snackbar is dismissed, so messages are shown
    // one after another rather than dropped.
    LaunchedEffect(viewModel) {
        viewModel.messages.collect { snackbarHostState.showSnackbar(it) }
    }
    // The skip-undo snackbars use their own collector but share the same host state, so they queue
    // behind any plain message currently on screen.
    LaunchedEffect(viewModel) {
        viewModel.skipped.collect { key ->
            val result = snackbarHostState.showSnackbar(
                message = "Вхождение пропущено",
                actionLabel = "Вернуть",
                withDismissAction = true,
            )
            // Only an explicit tap on the action restores the occurrence; a timeout or the dismiss
            // icon leaves the skip in place.
            if (result == SnackbarResult.ActionPerformed) viewModel.unskip(key)
        }
    }
    LaunchedEffect(viewModel) {
        // Every emission of closed performs one back navigation; the emitted value itself is
        // ignored.
        viewModel.closed.collect { navigator.navigateBack() }
    }
    // Bottom sheet сводки планируемой операции: ключ выбранного вхождения; `null` — закрыт.
    var selectedKey by remember { mutableStateOf<String?>(null) }

    // Проведение вхождения серии: редактор операции, предзаполненный датой вхождения.
    fun post(key: OccurrenceKey) {
        // Opens the operation editor for an occurrence, passing the series id and the occurrence
        // date as strings. The same function serves both the row's post action and the sheet's
        // post action.
        navigator.navigateTo(
            OperationEditorRoute(
                recurringId = key.recurringOperationId.value.toString(),
                occurrenceDate = key.date.toString(),
            ),
        )
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MonetaTheme.colors.surface),
    ) {
        // Binding state to a local val lets the branches smart-cast it, which the delegated
        // property alone would not allow.
        when (val current = state) {
            // While loading, nothing is drawn; only the surface background and the snackbar host
            // are visible.
            AccountCardUiState.Loading -> Unit
            AccountCardUiState.NotFound -> NotFoundContent(onBack = navigator::navigateBack)
            is AccountCardUiState.Content -> if (current.editing) {
                // Inline-редактирование счёта: системный Back отменяет редактирование.
                NavigationBackHandler(
                    state = rememberNavigationEventState(NavigationEventInfo.None),
                    isBackEnabled = true,
                    onBackCompleted = viewModel::cancelEdit,
                )
                // The archive toggle is chosen from the current archived flag, so the same form
                // control archives an active account and unarchives an archived one.
                AccountFormContent(
                    title = "Изменить счёт",
                    initial = current.form,
                    onSave = viewModel::save,
                    onBack = viewModel::cancelEdit,
                    onArchiveToggle = if (current.account.archived) viewModel::unarchive else viewModel::archive,
                    onDelete = viewModel::delete,
                )
            } else {
                // Tapping an occurrence only stores its key in selectedKey; the sheet below is
                // what reacts to that key.
                CardContent(
                    state = current,
                    onBack = navigator::navigateBack,
                    onFlag = viewModel::requestBudgetFlag,
                    onLoadMore = viewModel::loadMore,
                    onOpenOperation = { navigator.navigateTo(OperationEditorRoute(operationId = it.value.toString())) },
                    onOpenOccurrence = { selectedKey = it },
                    onPost = ::post,
                    onSkip = viewModel::skip,
                )
                // Bottom sheet сводки вхождения: все действия закрывают sheet.
                val recurring = current.planned?.rows
                    ?.filterIsInstance<AccountPlannedRow.Recurring>()
                    ?.firstOrNull { it.key == selectedKey }
                // The lookup runs on every recomposition. If the state no longer holds a recurring
                // row with this key, the sheet leaves composition while selectedKey keeps its
                // value. A later state that brings the same key back would show the sheet again.
                if (recurring != null) {
                    // skipPartiallyExpanded = true makes the sheet open straight to its full
                    // height instead of stopping halfway.
                    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
                    ModalBottomSheet(
                        onDismissRequest = { selectedKey = null },
                        sheetState = sheetState,
                        shape = MtShapes.sheet,
                        containerColor = MonetaTheme.colors.surfaceContainerLow,
                        scrimColor = MonetaTheme.colors.scrim,
                    ) {
                        DialogSystemBars()
                        // Each action clears selectedKey before acting, so the sheet closes in the
                        // same frame as the navigation or the skip.
                        PlannedSheetContent(
                            ui = recurring.sheet,
                            onPost = {
                                selectedKey = null
                                post(recurring.row.key)
                            },
                            onSkip = {
                                selectedKey = null
                                viewModel.skip(recurring.row.key)
                            },
                            onRule = {
                                selectedKey = null
                                navigator.navigateTo(
                                    RecurringFormRoute(recurringId = recurring.row.key.recurringOperationId.value.toString()),
                                )
                            },
                        )
                    }
                }
                // The FAB exists only outside edit mode. startEdit flips the state into the
                // editing branch above, which replaces this whole card with the form.
                MtExtendedFab(
                    text = "Изменить",
                    icon = "edit",
                    onClick = viewModel::startEdit,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(16.dp),
                )
                // Подтверждение смены флага учёта в бюджете.
                val pending = current.confirmBudgetChange
                // The dialog is driven purely by confirmBudgetChange in state. Both the outside
                // tap and the cancel button call dismissBudgetChange, and confirming calls
                // confirmBudgetChange, so the dialog's visibility always follows the view model.
                if (pending != null) {
                    AlertDialog(
                        onDismissRequest = viewModel::dismissBudgetChange,
                        title = { Text("Учёт в бюджете") },
                        text = { Text("Изменение повлияет на расчёт бюджета.") },
                        confirmButton = {
                            MtButton(
                                text = "Изменить",
                                onClick = viewModel::confirmBudgetChange,
                                variant = ButtonVariant.Text,
                            )
                        },
                        dismissButton = {
                            MtButton(
                                text = "Отмена",
                                onClick = viewModel::dismissBudgetChange,
                                variant = ButtonVariant.Text,
                            )
                        },
                    )
                }
            }
        }
        // В режиме редактирования снекбар поднимается выше, над действиями формы.
        val editing = (state as? AccountCardUiState.Content)?.editing == true
        // Placed after the when inside the Box, so it draws above every branch, including the
        // form. The 96.dp offset equals the spacer at the end of the history list.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(
                    start = 12.dp,
                    end = 12.dp,
                    bottom = if (editing) 144.dp else 96.dp,
                ),
        )
    }
}

/** Заглушка «Счёт не найден» — для несуществующего id и битого UUID в маршруте. */
@Composable
private fun NotFoundContent(onBack: () -> Unit) {
    // Has no view model dependency, so it can be shown both before the view model exists and for
    // the view model's NotFound state.
    val scheme = MonetaTheme.colors
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(scheme.surface),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .padding(start = Spacing.space1),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HeaderIconButton(icon = "arrow_back", description = "Назад", onClick = onBack)
        }
        Text(
            text = "Счёт не найден",
            color = scheme.onSurfaceVariant,
            style = MonetaTheme.typography.bodyLarge,
            modifier = Modifier.padding(Spacing.space4),
        )
    }
}

/**
 * Draws the non-editing card. A fixed header row with back button and account name sits above a
 * lazy list. The list holds the balance and budget cards, the history title, an optional planned
 * block, the day-grouped history and a bottom spacer. All actions are forwarded as callbacks; the
 * only local state is the list scroll position.
 */
@Composable
private fun CardContent(
    state: AccountCardUiState.Content,
    onBack: () -> Unit,
    onFlag: (Boolean) -> Unit,
    onLoadMore: () -> Unit,
    onOpenOperation: (OperationId) -> Unit,
    onOpenOccurrence: (String) -> Unit,
    onPost: (OccurrenceKey) -> Unit,
    onSkip: (OccurrenceKey) -> Unit,
) {
    val scheme = MonetaTheme.colors
    val account = state.account
    val listState = rememberLazyListState()
    // rememberUpdatedState lets the long-lived snapshotFlow read the latest hasMore without
    // restarting the effect. Because the value is a snapshot State, a change to it also
    // re-evaluates the flow block.
    val hasMore by rememberUpdatedState(state.hasMore)
    // Подгрузка следующей страницы истории при приближении к концу списка;
    // сигнал эмитится заново только при росте числа строк.
    LaunchedEffect(listState) {
        // The flow emits the total item count when the last visible index is within
        // LOAD_AHEAD_ITEMS of the end and more pages exist, and -1 otherwise. For example, with 50
        // items the trigger fires once the last visible index reaches 30, emitting 50.
        snapshotFlow {
            val info = listState.layoutInfo
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            // totalItemsCount counts every list item (headers, cards, planned rows, the spacer),
            // not just operations, so the threshold is measured in list items.
            if (info.totalItemsCount > 0 && last >= info.totalItemsCount - LOAD_AHEAD_ITEMS && hasMore) {
                info.totalItemsCount
            } else {
                -1
            }
        }
            .distinctUntilChanged()
            .filter { it >= 0 }
            .collect { onLoadMore() }
    }
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .padding(horizontal = Spacing.space1),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HeaderIconButton(icon = "arrow_back", description = "Назад", onClick = onBack)
            Text(
                text = account.name,
                color = scheme.onSurface,
                style = MonetaTheme.typography.titleLarge,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
        }
        // weight(1f) gives the list all the height left under the fixed header, so only the list
        // scrolls.
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f),
        ) {
            // The balance and budget cards share one unkeyed first item and scroll away together
            // with the history.
            item {
                Column(
                    modifier = Modifier.padding(horizontal = Spacing.space4),
                    verticalArrangement = Arrangement.spacedBy(Spacing.space3),
                ) {
                    Card(verticalGap = Spacing.space1) {
                        Text(
                            text = "Баланс",
                            color = scheme.onSurfaceVariant,
                            style = MonetaTheme.typography.labelMedium,
                        )
                        Amount(
                            money = state.balance,
                            kind = AmountKind.Balance,
                            style = MonetaTheme.amountTypography.large,
                        )
                        // The approximate converted balance line appears only when the state
                        // provides one.
                        state.convertedBalance?.let {
                            Text(
                                text = withCurrencyGlyphs(approxToday(it)),
                                color = scheme.onSurfaceVariant,
                                softWrap = false,
                                maxLines = 1,
                                style = MonetaTheme.amountTypography.small,
                            )
                        }
                        Text(
                            text = state.subtitle,
                            color = scheme.onSurfaceVariant,
                            style = MonetaTheme.typography.bodySmall,
                        )
                    }
                    Card(verticalGap = Spacing.space3) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = "Учитывать в бюджете",
                                    color = scheme.onSurface,
                                    style = MonetaTheme.typography.titleMedium,
                                )
                                Text(
                                    text = budgetFlagHint(account.inBudget),
                                    color = scheme.onSurfaceVariant,
                                    style = MonetaTheme.typography.bodySmall,
                                )
                            }
                            // The switch is controlled. checked stays bound to account.inBudget,
                            // and onFlag receives only the requested value, so the switch does not
                            // move until the state changes (for example, after the confirmation
                            // dialog).
                            Switch(
                                checked = account.inBudget,
                                onCheckedChange = onFlag,
                            )
                        }
                        // Both the hint and the info plate text are derived from the same inBudget
                        // flag, so they change together with the switch.
                        InfoPlate(text = budgetFlagInfo(account.inBudget))
                        // An extra info plate appears only when foreignCurrencyBudgetNote is non-null.
                        state.foreignCurrencyBudgetNote?.let { InfoPlate(text = it) }
                    }
                }
            }
            item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = Spacing.space4, top = Spacing.space4, end = Spacing.space2),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "История операций",
                        color = scheme.onSurface,
                        style = MonetaTheme.typography.titleSmall,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            // Блок «Запланировано» — над фактом, только непустой.
            val planned = state.planned
            // A null planned block means no header and no rows at all.
            if (planned != null) {
                // LazyColumn requires every key to be unique. The planned header key, the planned
                // row keys, the "day-" header keys and the operation ids must therefore never
                // collide.
                item(key = "planned-header") {
                    ListHeader(
                        title = "Запланировано · ${planned.rows.size}",
                        trailing = formatAmount(planned.total, AmountSign.Auto),
                        planned = true,
                    )
                }
                items(items = planned.rows, key = { it.key }) { row ->
                    PlannedRowItem(
                        row = row,
                        onOpenOperation = onOpenOperation,
                        onOpenOccurrence = onOpenOccurrence,
                        onSkip = onSkip,
                        onPost = onPost,
                    )
                }
            }
            // The empty-history text shows only when there are neither past operations nor a
            // planned block.
            if (state.operations.isEmpty() && planned == null) {
                item {
                    Text(
                        text = "Операций по счёту пока нет",
                        color = scheme.onSurfaceVariant,
                        style = MonetaTheme.typography.bodyMedium,
                        modifier = Modifier.padding(Spacing.space4),
                    )
                }
            }
            for (day in state.operations) {
                // Day header keys are built from the header text, so two days with identical
                // header text would produce the same key.
                item(key = "day-${day.header}") {
                    ListHeader(title = day.header)
                }
                items(
                    items = day.rows,
                    key = { row -> row.id.toString() },
                ) { row ->
                    OperationRowItem(row = row, onOpen = onOpenOperation)
                }
            }
            // Adds 96.dp of empty space after the last row, the same as the snackbar's bottom
            // offset outside edit mode.
            item { Spacer(modifier = Modifier.height(96.dp)) }
        }
    }
}

/**
 * Строка блока «Запланировано». Будущая операция только открывается; вхождение серии открывает
 * шторку по своему ключу, а пропуск и проведение доступны лишь для наступивших вхождений.
 */
@Composable
private fun PlannedRowItem(
    row: AccountPlannedRow,
    onOpenOperation: (OperationId) -> Unit,
    onOpenOccurrence: (String) -> Unit,
    onSkip: (OccurrenceKey) -> Unit,
    onPost: (OccurrenceKey) -> Unit,
) {
    // Future rows pass null for both skip and post, so only a recurring occurrence can offer those
    // actions.
    when (row) {
        is AccountPlannedRow.Future -> PlannedOperationRow(
            title = row.row.title,
            subtitle = row.row.subtitle,
            icon = row.row.avatar.iconName,
            badge = row.badge,
            amount = row.row.amount,
            onClick = { onOpenOperation(row.row.id) },
            onSkip = null,
            onPost = null,
            amountKind = row.row.amountKind,
        )
        is AccountPlannedRow.Recurring -> {
            // The row tap opens the sheet by the row's String key, while skip and post use the
            // occurrence's OccurrenceKey. Both actions are passed as null unless the occurrence is
            // actionable.
            val occurrence = row.row
            PlannedOperationRow(
                title = occurrence.title,
                subtitle = occurrence.subtitle,
                icon = occurrence.icon,
                badge = occurrence.badge,
                amount = occurrence.amount,
                onClick = { onOpenOccurrence(row.key) },
                onSkip = if (occurrence.actionable) ({ onSkip(occurrence.key) }) else null,
                onPost = if (occurrence.actionable) ({ onPost(occurrence.key) }) else null,
                amountKind = occurrence.amountKind,
            )
        }
    }
}

/** Строка истории по счёту; в отличие от плановых строк — без пропуска и проведения. */
@Composable
private fun OperationRowItem(row: AccountOperationRow, onOpen: (OperationId) -> Unit) {
    // The row tap forwards the operation id to onOpen, which the screen routes to the operation
    // editor.
    OperationRow(
        title = row.title,
        subtitle = row.subtitle,
        avatar = row.avatar,
        amount = row.amount,
        amountKind = row.amountKind,
        onClick = { onOpen(row.id) },
    )
}

/** Блок-карточка экрана: скруглённая подложка `surfaceContainerLow` с вертикальным зазором [verticalGap]. */
@Composable
private fun Card(verticalGap: Dp, content: @Composable () -> Unit) {
    // clip comes before background, so the fill takes the rounded shape. The padding applies
    // inside the fill, and verticalGap spaces the children.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MtShapes.lg)
            .background(MonetaTheme.colors.surfaceContainerLow)
            .padding(Spacing.space4),
        verticalArrangement = Arrangement.spacedBy(verticalGap),
    ) {
        content()
    }
}
