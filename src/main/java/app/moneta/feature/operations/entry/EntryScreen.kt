package app.moneta.feature.operations.entry

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.rememberNavigationEventState
import app.moneta.core.designsystem.component.AmountField
import app.moneta.core.designsystem.component.ButtonVariant
import app.moneta.core.designsystem.component.CategoryPicker
import app.moneta.core.designsystem.component.FieldGroup
import app.moneta.core.designsystem.component.Keypad
import app.moneta.core.designsystem.component.LinkField
import app.moneta.core.designsystem.component.MtButton
import app.moneta.core.designsystem.component.MtFilterChip
import app.moneta.core.designsystem.component.MtSegmentedButton
import app.moneta.core.designsystem.component.PlannedBadge
import app.moneta.core.designsystem.component.RuDatePickerDialog
import app.moneta.core.designsystem.component.SwitchRow
import app.moneta.core.designsystem.component.TagsField
import app.moneta.core.designsystem.component.TextInputField
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.operation.OperationId
import app.moneta.core.model.operation.OperationKind
import app.moneta.core.navigation.CategoriesRoute
import app.moneta.core.navigation.Navigator
import app.moneta.feature.operations.entry.debt.DebtEntryScreen
import app.moneta.feature.operations.entry.logic.AmountSlot
import app.moneta.feature.operations.entry.logic.CategoryMode
import app.moneta.feature.operations.entry.logic.EntryKind
import app.moneta.feature.operations.picker.CategoryAllPage
import app.moneta.feature.operations.picker.CategoryPickMode
import app.moneta.feature.operations.picker.PayeePickerPage
import app.moneta.feature.operations.picker.TagPickerPage
import kotlin.uuid.Uuid
import kotlinx.coroutines.launch
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

private const val ALL_LABEL = "Все…"
private const val POST_TEXT = "Провести"
private const val SAVE_TEXT = "Сохранить"

/**
 * The order must match EntryKind.entries, because the index is used as the ordinal.
 */
private val kindOptions = listOf("Расход", "Доход", "Перевод")

/** Resolves the editor route's operation id into an [EntryTarget]: an edit, or a new entry without one. */
@Composable
fun EntryRoute(navigator: Navigator, operationId: String?) {
    // Keyed on the route argument, so the target is rebuilt only when it changes. A malformed id
    // makes Uuid.parse throw.
    val target =
        remember(operationId) {
            operationId?.let { EntryTarget.Edit(OperationId(Uuid.parse(it))) } ?: EntryTarget.New
        }
    EntryScreen(navigator = navigator, target = target)
}

/**
 * The operation editor for [target]: a new operation, an edit, or the posting of a recurring
 * occurrence. A debt operation is handed over to the debt screen.
 */
@Composable
fun EntryScreen(navigator: Navigator, target: EntryTarget) {
    val viewModel = koinViewModel<EntryViewModel> { parametersOf(target) }
    val state by viewModel.state.collectAsState()
    // Saveable, so the open subpage survives recreation. The dialog flags in EntryContent use
    // plain remember and do not.
    var page by rememberSaveable { mutableStateOf(EntryPage.Main) }
    val snackbarState = remember { SnackbarHostState() }

    // Each collector runs in its own child coroutine because showSnackbar suspends until the
    // snackbar is dismissed, which would otherwise hold close events behind queued messages.
    LaunchedEffect(viewModel) {
        launch { viewModel.messages.collect { snackbarState.showSnackbar(it) } }
        launch { viewModel.closed.collect { navigator.navigateBack() } }
    }

    // A debt operation or a debt rule is edited on its own screen, which brings its own view model
    // and back handling.
    val current = state
    if (current is EntryUiState.Debt) {
        DebtEntryScreen(navigator = navigator, target = current.target)
        return
    }

    // A subpage goes back to the main form instead of closing the editor.
    NavigationBackHandler(
        state = rememberNavigationEventState(NavigationEventInfo.None),
        isBackEnabled = page != EntryPage.Main,
        onBackCompleted = { page = EntryPage.Main },
    )
    val ready = current as? EntryUiState.Ready
    // Back on the main page of an edit with the keypad open hides the keypad and stays in the form.
    NavigationBackHandler(
        state = rememberNavigationEventState(NavigationEventInfo.None),
        isBackEnabled = page == EntryPage.Main && ready != null && ready.keypadVisible && ready.isEdit,
        onBackCompleted = viewModel::closeKeypad,
    )

    // A subpage replaces the whole form while the state is Ready; otherwise the form renders.
    if (ready != null) {
        when (page) {
            EntryPage.Categories -> {
                CategoryAllPage(
                    mode = when (ready.categoryMode) {
                        CategoryMode.Income -> CategoryPickMode.Income
                        CategoryMode.TransferOptional -> CategoryPickMode.TransferOptional
                        else -> CategoryPickMode.Expense
                    },
                    selectedId = ready.selectedCategoryId,
                    onPick = {
                        viewModel.selectCategory(it)
                        page = EntryPage.Main
                    },
                    onBack = { page = EntryPage.Main },
                    onManage = { navigator.navigateTo(CategoriesRoute) },
                )
                return
            }
            EntryPage.Payee -> {
                // The payee is offered only for expenses.
                PayeePickerPage(
                    kind = OperationKind.EXPENSE,
                    hasSelection = ready.hasPayee,
                    onPick = {
                        viewModel.applyPayee(it)
                        page = EntryPage.Main
                    },
                    onClear = {
                        viewModel.clearPayee()
                        page = EntryPage.Main
                    },
                    onBack = { page = EntryPage.Main },
                )
                return
            }
            EntryPage.Tags -> {
                // Every change of the selection reaches the draft at once, so back needs no extra
                // step.
                TagPickerPage(
                    initial = ready.tagIds,
                    onChange = viewModel::setTags,
                    onBack = { page = EntryPage.Main },
                )
                return
            }
            EntryPage.Main -> Unit
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(MonetaTheme.colors.surface).windowInsetsPadding(WindowInsets.safeDrawing),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        when (current) {
            EntryUiState.Loading -> EntryHeader("Операция", onClose = { navigator.navigateBack() })
            EntryUiState.NotFound -> {
                EntryHeader("Операция", onClose = { navigator.navigateBack() })
                EntryMessage("Операция не найдена")
            }
            is EntryUiState.Ready -> EntryContent(current, viewModel, snackbarState, navigator) { page = it }
            // Handed over to the debt screen above.
            is EntryUiState.Debt -> Unit
        }
        // In Ready, EntryContent places its own host above the bottom row.
        if (current !is EntryUiState.Ready) {
            SnackbarHost(snackbarState)
        }
    }
}

@Composable
private fun ColumnScope.EntryContent(
    ready: EntryUiState.Ready,
    model: EntryViewModel,
    snackbar: SnackbarHostState,
    navigator: Navigator,
    onOpenPage: (EntryPage) -> Unit,
) {
    var showDatePicker by remember { mutableStateOf(false) }
    var showCurrencySheet by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val saveLabel = if (ready.post == null) SAVE_TEXT else POST_TEXT

    EntryHeader(
        title = ready.title,
        onClose = { navigator.navigateBack() },
        dateChip = ready.dateChip,
        onDateClick = { showDatePicker = true },
    )

    // weight(1f) gives the scrolling form the height left after the header, snackbar host and
    // bottom row, keeping those pinned.
    Column(
        modifier = Modifier
            .weight(1f)
            .verticalScroll(rememberScrollState())
            .padding(start = Spacing.space4, top = 0.dp, end = Spacing.space4, bottom = Spacing.space4),
        verticalArrangement = Arrangement.spacedBy(Spacing.space3),
    ) {
        // With a post the kind is fixed, so the segment switch is replaced by a badge and the plan
        // text.
        if (ready.post == null) {
            MtSegmentedButton(
                options = kindOptions,
                selectedIndex = ready.kindIndex,
                onSelect = { model.setKind(EntryKind.entries[it]) },
            )
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PlannedBadge(text = ready.post.badge)
                Text(
                    text = ready.post.planText,
                    color = MonetaTheme.colors.onSurfaceVariant,
                    style = MonetaTheme.typography.bodySmall,
                )
            }
        }

        // A cross-currency transfer has two amounts, each with its own account; an entry typed in
        // a foreign currency has the original and the account amount; anything else has one field.
        val foreign = ready.foreign
        when {
            ready.isFx -> EntryFxContent(ready, model)
            foreign != null -> EntryCurrencyContent(ready, foreign, model, onPickCurrency = { showCurrencySheet = true })
            else -> AmountField(
                value = ready.from.value,
                currency = ready.from.currency,
                label = ready.from.label,
                modifier = Modifier.clickable {
                    // The text focus is cleared first so the comment field reports lost focus
                    // before the keypad opens.
                    focusManager.clearFocus()
                    model.openKeypad()
                },
                labelEnd = ready.from.labelEnd,
                kind = ready.from.kind,
                showCaret = ready.keypadVisible,
                focused = ready.keypadVisible,
                hint = ready.from.hint,
                // On a card the currency opens the currency sheet.
                currencyContent = ready.currencyChip?.let { chip ->
                    @Composable {
                        MtFilterChip(
                            text = chip.label,
                            selected = false,
                            onClick = { showCurrencySheet = true },
                            dropdown = true,
                        )
                    }
                },
            )
        }
        if (ready.from.note != null) {
            Text(
                text = ready.from.note,
                color = MonetaTheme.colors.onSurfaceVariant,
                style = MonetaTheme.typography.bodySmall,
            )
        }

        // The switch appears only when there is a post, and only when that post marks it visible.
        if (ready.post != null && ready.post.switchVisible) {
            SwitchRow(
                title = "Новая сумма для следующих",
                checked = ready.post.switchOn,
                onCheckedChange = model::setRememberAmount,
                subtitle = ready.post.switchSubtitle,
            )
        }

        // The cross-currency transfer picks its accounts in the amount slots.
        if (!ready.isFx) {
            if (ready.kind == EntryKind.Transfer) {
                AccountsLabel("Откуда")
                AccountChips(ready.fromAccounts, model::selectAccount)
                AccountsLabel("Куда")
                AccountChips(ready.toAccounts, model::selectToAccount)
            } else {
                AccountChips(
                    accounts = ready.fromAccounts,
                    onSelect = model::selectAccount,
                    showMore = ready.showMoreAccounts,
                    onShowMore = model::expandAccounts,
                )
            }
        }

        if (ready.categoryMode != CategoryMode.None) {
            // The "none" key stands for no category and maps to null. Any other key is a category
            // UUID string.
            CategoryPicker(
                items = ready.categoryItems,
                selectedKey = ready.selectedCategoryKey,
                onSelect = { item ->
                    model.selectCategory(
                        item.key.takeUnless { it == EntryUiMapper.NO_CATEGORY_KEY }?.let { CategoryId(Uuid.parse(it)) },
                    )
                },
                onShowAll = { onOpenPage(EntryPage.Categories) },
                allLabel = ALL_LABEL,
            )
        }
        if (ready.refundNote != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.space2), verticalAlignment = Alignment.CenterVertically) {
                MtIcon("undo", size = 16.dp, tint = MonetaTheme.colors.onSurfaceVariant)
                Text(text = ready.refundNote, color = MonetaTheme.colors.onSurfaceVariant, style = MonetaTheme.typography.bodySmall)
            }
        }

        FieldGroup {
            if (ready.showPayee) {
                LinkField(
                    icon = "storefront",
                    text = ready.payeeName,
                    onClick = { onOpenPage(EntryPage.Payee) },
                    placeholder = "Получатель",
                )
            }
            if (TAGS_ON_ENTRY && ready.showTags) {
                TagsField(tags = ready.tagLabels, onClick = { onOpenPage(EntryPage.Tags) })
            }
            TextInputField(
                icon = "notes",
                value = ready.comment,
                onValueChange = model::setComment,
                modifier = Modifier.onFocusChanged { model.onCommentFocus(it.hasFocus) },
                placeholder = "Комментарий",
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
            )
        }

        if (ready.author != null) {
            Text(
                text = "Автор: ${ready.author}",
                color = MonetaTheme.colors.onSurfaceVariant,
                style = MonetaTheme.typography.bodySmall,
            )
        }
    }

    SnackbarHost(snackbar)

    // While open, the keypad panel replaces the bottom row. Both paths save through the same call.
    if (!ready.keypadVisible) {
        EntryBottomRow(
            onDelete = if (ready.isEdit) model::delete else null,
            onSave = model::save,
            saveLabel = saveLabel,
        )
    } else {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(MtShapes.sheet)
                .background(MonetaTheme.colors.surfaceContainerLow)
                .padding(Spacing.space3),
        ) {
            Keypad(
                onKey = model::onKey,
                onDone = model::save,
                onClear = model::clearAmount,
                doneContentDescription = saveLabel,
            )
        }
    }

    if (showDatePicker) {
        RuDatePickerDialog(
            initial = ready.date,
            onPick = model::setDate,
            onDismiss = { showDatePicker = false },
        )
    }
    if (showCurrencySheet) {
        CurrencySheet(
            rows = ready.currencySheet,
            onPick = model::selectCurrency,
            onDismiss = { showCurrencySheet = false },
        )
    }
}

@Composable
private fun AccountsLabel(text: String) {
    Text(text, color = MonetaTheme.colors.onSurfaceVariant, style = MonetaTheme.typography.labelMedium)
}

/**
 * The editor's top bar: a close button, the [title] and, when [dateChip] is given, the date as a
 * chip that calls [onDateClick].
 */
@Composable
fun EntryHeader(
    title: String,
    onClose: () -> Unit,
    dateChip: String? = null,
    onDateClick: (() -> Unit)? = null,
) {
    Row(
        Modifier.fillMaxWidth().height(64.dp).padding(horizontal = Spacing.space1),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space1),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 48dp box gives the close icon a full touch target; clipping before clickable keeps the
        // ripple inside the round shape.
        Box(
            Modifier.size(48.dp).clip(MtShapes.full).clickable(role = Role.Button, onClick = onClose),
            contentAlignment = Alignment.Center,
        ) { MtIcon("close", contentDescription = "Закрыть", tint = MonetaTheme.colors.onSurface) }
        Text(
            title,
            modifier = Modifier.weight(1f),
            style = MonetaTheme.typography.titleLarge,
            color = MonetaTheme.colors.onSurface,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Without a click handler the chip only shows the date.
        if (dateChip != null) {
            MtFilterChip(
                text = dateChip,
                selected = false,
                onClick = { onDateClick?.invoke() },
                modifier = Modifier.padding(end = Spacing.space3),
                icon = "calendar_today",
                enabled = onDateClick != null,
            )
        }
    }
}

/** A notice in place of the form, e.g. when the operation is not found. */
@Composable
fun EntryMessage(text: String) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().padding(Spacing.space4),
        color = MonetaTheme.colors.onSurfaceVariant,
        style = MonetaTheme.typography.bodyLarge,
        textAlign = TextAlign.Center,
    )
}

/**
 * The account selector: one chip per account, the selection coming only from each chip's
 * selected flag. With [showMore], a last chip calls [onShowMore] to reveal the hidden accounts.
 */
@Composable
fun AccountChips(
    accounts: List<AccountChipUi>,
    onSelect: (AccountId) -> Unit,
    showMore: Boolean = false,
    onShowMore: () -> Unit = {},
) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(Spacing.space2)) {
        // The id string is the item key, so chips keep their identity when the list changes order.
        items(accounts, key = { it.id.value.toString() }) { account ->
            MtFilterChip(
                text = account.name,
                selected = account.selected,
                onClick = { onSelect(account.id) },
                icon = account.icon,
            )
        }
        if (showMore) {
            item(key = "more") {
                MtFilterChip(
                    text = "Ещё",
                    selected = false,
                    onClick = onShowMore,
                    icon = "more_horiz",
                )
            }
        }
    }
}

/**
 * The bar under the form: delete on the left when [onDelete] is given, save with [saveLabel] on
 * the right.
 */
@Composable
fun EntryBottomRow(
    onDelete: (() -> Unit)?,
    onSave: () -> Unit,
    saveLabel: String,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = Spacing.space4, vertical = Spacing.space3),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onDelete != null) {
            MtButton(
                text = "Удалить",
                onClick = onDelete,
                variant = ButtonVariant.Text,
                icon = "delete",
                contentColor = MonetaTheme.colors.error,
            )
        }
        Spacer(Modifier.weight(1f))
        MtButton(text = saveLabel, onClick = onSave, icon = "check")
    }
}
