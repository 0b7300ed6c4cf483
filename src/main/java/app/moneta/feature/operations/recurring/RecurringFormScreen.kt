/*
 * Builds the Compose screen for creating or editing a recurring operation rule. RecurringFormRoute
 * gets a view model for the route, collects its UI state, and uses a saved page flag to switch
 * between the main form, a category picker and a payee picker. FormMain frames that state with a
 * header, the scrolling FormBody, an on-screen keypad sheet and floating save or delete actions.
 * FormBody draws the rule fields top to bottom from RecurringFormState and the loaded accounts,
 * categories and payees. Edits to the rule go through view-model calls such as setKind,
 * selectAccount or changeStep, and the form redraws from the state flow, so the composables keep
 * only transient UI flags like an open date picker or dropdown. The view model's message and close
 * flows are collected to show snackbars and to leave the screen.
 */
package app.moneta.feature.operations.recurring

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.rememberNavigationEventState
import app.moneta.core.designsystem.component.AmountField
import app.moneta.core.designsystem.component.AmountFieldKind
import app.moneta.core.designsystem.component.ButtonVariant
import app.moneta.core.designsystem.component.FabMenuItem
import app.moneta.core.designsystem.component.FieldGroup
import app.moneta.core.designsystem.component.Keypad
import app.moneta.core.designsystem.component.LinkField
import app.moneta.core.designsystem.component.MtButton
import app.moneta.core.designsystem.component.MtExtendedFab
import app.moneta.core.designsystem.component.MtFabStack
import app.moneta.core.designsystem.component.MtFilterChip
import app.moneta.core.designsystem.component.MtSegmentedButton
import app.moneta.core.designsystem.component.RuDatePickerDialog
import app.moneta.core.designsystem.component.SwitchRow
import app.moneta.core.designsystem.component.TextInputField
import app.moneta.core.designsystem.component.dashedBorder
import app.moneta.core.designsystem.component.iconName
import app.moneta.core.designsystem.format.RuDates
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.mapping.categoryPath
import app.moneta.core.designsystem.mapping.categoryVisualOf
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.common.PeriodUnit
import app.moneta.core.model.operation.OperationKind
import app.moneta.core.navigation.CategoriesRoute
import app.moneta.core.navigation.Navigator
import app.moneta.core.navigation.RecurringFormRoute
import app.moneta.feature.operations.entry.AccountChipUi
import app.moneta.feature.operations.entry.AccountChips
import app.moneta.feature.operations.entry.EntryUiMapper
import app.moneta.feature.operations.entry.logic.AmountSlot
import app.moneta.feature.operations.entry.logic.CategoryMode
import app.moneta.feature.operations.entry.logic.EntryDefaults
import app.moneta.feature.operations.picker.CategoryAllPage
import app.moneta.feature.operations.picker.CategoryPickMode
import app.moneta.feature.operations.picker.PayeePickerPage
import app.moneta.feature.operations.recurring.logic.RecurringFormState
import app.moneta.feature.operations.recurring.logic.RuleEnding
import app.moneta.feature.operations.recurring.logic.RuleKind
import kotlin.collections.getValue
import kotlinx.coroutines.launch
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/**
 * Entry composable for the route. menuInitiallyExpanded only seeds the saved menu flag on first
 * composition, so a later change to the argument does not reopen the menu.
 */
@Composable
fun RecurringFormRoute(navigator: Navigator, route: RecurringFormRoute, menuInitiallyExpanded: Boolean = false) {
    // parametersOf(route) hands the route to the view model's Koin factory, so each route value
    // gets a view model built for it.
    val viewModel: RecurringFormViewModel = koinViewModel { parametersOf(route) }
    // The rest of the screen branches on this value being Loading, NotFound or Ready.
    val uiState by viewModel.state.collectAsState()
    // rememberSaveable keeps the open page and menu flag across configuration changes.
    var page by rememberSaveable { mutableStateOf(FormPage.Main) }
    var menuExpanded by rememberSaveable { mutableStateOf(menuInitiallyExpanded) }
    // Plain remember: the host state is rebuilt after recreation, so a snackbar that was showing
    // is not restored.
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed by the view model, both collectors start once and restart only if a different instance
    // is supplied; they are cancelled when the route leaves composition.
    LaunchedEffect(viewModel) {
        // showSnackbar suspends until the current snackbar is dismissed or times out, so messages
        // queue and show one after another instead of replacing each other.
        launch { viewModel.messages.collect { snackbarHostState.showSnackbar(it) } }
        // Each close signal (after a save or a delete) leaves the form.
        launch { viewModel.closed.collect { navigator.navigateBack() } }
    }

    // A picker page goes back to the main form instead of leaving the screen.
    NavigationBackHandler(
        state = rememberNavigationEventState(NavigationEventInfo.None),
        isBackEnabled = page != FormPage.Main,
        onBackCompleted = { page = FormPage.Main },
    )
    // Null while loading or when the rule is not found; the back handler below and both picker
    // pages need Ready data.
    val ready = uiState as? RecurringFormUiState.Ready
    // On the main form, back first closes the keypad or menu.
    NavigationBackHandler(
        state = rememberNavigationEventState(NavigationEventInfo.None),
        isBackEnabled = page == FormPage.Main && ready != null && (ready.keypadVisible || menuExpanded),
        onBackCompleted = {
            viewModel.closeKeypad()
            menuExpanded = false
        },
    )

    // If the state is not Ready, the else branch shows FormMain even when page names a picker; the
    // picker then appears once Ready arrives, because page is kept.
    when {
        // The picker list follows the form's category mode for the current accounts: Income and
        // TransferOptional map across directly, and any other mode, for example Expense, opens the
        // expense list.
        page == FormPage.Categories && ready != null -> CategoryAllPage(
            mode = when (ready.form.categoryMode(ready.data.accounts)) {
                CategoryMode.Income -> CategoryPickMode.Income
                CategoryMode.TransferOptional -> CategoryPickMode.TransferOptional
                else -> CategoryPickMode.Expense
            },
            selectedId = ready.form.categoryId,
            onPick = { id: CategoryId? -> viewModel.selectCategory(id); page = FormPage.Main },
            onBack = { page = FormPage.Main },
            onManage = { navigator.navigateTo(CategoriesRoute) },
        )
        // The payee picker is always opened with the expense kind, matching FormBody, which offers
        // the payee field only for Expense rules; hasSelection reports whether a payee is set.
        page == FormPage.Payee && ready != null -> PayeePickerPage(
            kind = OperationKind.EXPENSE,
            hasSelection = ready.form.payeeId != null,
            onPick = { pick -> viewModel.applyPayee(pick); page = FormPage.Main },
            onClear = { viewModel.clearPayee(); page = FormPage.Main },
            onBack = { page = FormPage.Main },
        )
        else -> FormMain(
            state = uiState,
            model = viewModel,
            snackbar = snackbarHostState,
            menuExpanded = menuExpanded,
            onMenuExpanded = { menuExpanded = it },
            onClose = navigator::navigateBack,
            onOpenPage = { page = it },
        )
    }
}

/**
 * Frames the state: a header in every state, then a not-found message or the Ready body with an
 * optional keypad sheet. The outer Box layers the floating save actions, snackbar placement and
 * the delete confirmation on top.
 */
@Composable private fun FormMain(state: RecurringFormUiState, model: RecurringFormViewModel, snackbar: SnackbarHostState, menuExpanded: Boolean, onMenuExpanded: (Boolean) -> Unit, onClose: () -> Unit, onOpenPage: (FormPage) -> Unit,) {
    // Plain remember, so an open delete dialog is closed again after the activity is recreated.
    val showDeleteDialog = remember { mutableStateOf(false) }
    val colors = MonetaTheme.colors
    // safeDrawing insets keep the header, keypad and floating controls clear of system bars and
    // cutouts; the extended save button and snackbars align themselves to the bottom.
    Box(modifier = Modifier.fillMaxSize().background(colors.surface).windowInsetsPadding(WindowInsets.safeDrawing), contentAlignment = Alignment.TopStart) {
        Column(modifier = Modifier.fillMaxSize()) {
            // In the Ready branch FormBody gets weight(1f), so it fills the space between the
            // header and the keypad sheet. While the keypad is visible, a SnackbarHost sits in the
            // column just above the sheet, because the floating host below is composed only when
            // the keypad is hidden.
            when (val s = state) {
                // While loading, no Ready title exists yet, so the header shows a fixed new-rule
                // title.
                RecurringFormUiState.Loading -> FormHeader("Новая регулярная", onClose)
                RecurringFormUiState.NotFound -> { FormHeader("Регулярная", onClose); Text("Правило не найдено", modifier = Modifier.padding(Spacing.space4), color = colors.onSurfaceVariant, style = MonetaTheme.typography.bodyLarge,) }
                is RecurringFormUiState.Ready -> { FormHeader(s.title, onClose); FormBody(s, model, onOpenPage, modifier = Modifier.weight(1f)); if (s.keypadVisible) { SnackbarHost(hostState = snackbar); Column(modifier = Modifier.fillMaxWidth().clip(MtShapes.sheet).background(colors.surfaceContainerLow).padding(Spacing.space3)) { Keypad(onKey = model::onKey, onDone = model::closeKeypad, onClear = model::clearAmount, doneContentDescription = "Готово",) } } }
            }
        }
        // Save actions float over the form only when the state is Ready and the keypad is hidden;
        // while the keypad is open, its done key closes it.
        val r = state as? RecurringFormUiState.Ready
        if (r != null) {
            if (!r.keypadVisible) {
                // Editing shows a stack whose main action saves and whose menu holds a
                // danger-styled delete item; that item only opens the confirmation. Creating shows
                // a single extended save button in the bottom-end corner. The stack's expanded
                // state is the route's saved menu flag.
                if (r.isEdit) { MtFabStack(mainText = "Сохранить", mainIcon = "check", onMain = model::save, items = listOf(FabMenuItem("Удалить правило", "delete", danger = true, onClick = { showDeleteDialog.value = true }),), expanded = menuExpanded, onExpandedChange = onMenuExpanded,) } else { MtExtendedFab(text = "Сохранить", onClick = model::save, modifier = Modifier.align(Alignment.BottomEnd).padding(Spacing.space4), icon = "check",) }
                // Bottom padding lifts snackbars above the buttons: 144dp clears the taller edit
                // stack and 96dp clears the single create button.
                SnackbarHost(hostState = snackbar, modifier = Modifier.align(Alignment.BottomCenter).padding(start = 12.dp, end = 12.dp, bottom = if (r.isEdit) 144.dp else 96.dp),)
            }
        } else { SnackbarHost(hostState = snackbar, modifier = Modifier.align(Alignment.BottomCenter)) }
        // Confirming clears the flag before calling delete, so the dialog closes at once;
        // dismissing or cancelling only clears the flag.
        if (showDeleteDialog.value) { AlertDialog(onDismissRequest = { showDeleteDialog.value = false }, confirmButton = { TextButton(onClick = { showDeleteDialog.value = false; model.delete() }) { Text("Удалить", color = colors.error) } }, dismissButton = { TextButton(onClick = { showDeleteDialog.value = false }) { Text("Отмена") } }, title = { Text("Удалить правило?") }, text = { Text("Будущие операции по нему больше не создаются. Уже проведённые операции удалены не будут.") },) }
    }
}

/**
 * Text-style delete button in the scheme's error color; it goes through confirmDelete, so the
 * confirmation flag is cleared before delete runs.
 */
@Composable
internal fun DeleteAction(model: RecurringFormViewModel, scheme: ColorScheme, state: MutableState<Boolean>) {
    MtButton(
        "Удалить", { confirmDelete(model, state) }, variant = ButtonVariant.Text, contentColor = scheme.error
    )
}

// Hides the confirmation first, then deletes the operation.
private fun confirmDelete(
    model: RecurringFormViewModel, state: MutableState<Boolean>
) {
    state.value = false; model.delete()
}

/**
 * Cancel button that only clears the confirmation flag it is given.
 */
@Composable
internal fun CancelAction(state: MutableState<Boolean>) {
    MtButton("Отмена", { state.value = false }, variant = ButtonVariant.Text)
}

/**
 * Fixed 64dp top bar with a 48dp circular close target, then a single-line title that takes the
 * remaining width and ends with an ellipsis when it is too long.
 */
@Composable
private fun FormHeader(title: String, onClose: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(64.dp).padding(horizontal = Spacing.space1),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space1),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(48.dp).clip(MtShapes.full).clickable(role = Role.Button, onClick = onClose),
            contentAlignment = Alignment.Center,
        ) { MtIcon("close", contentDescription = "Закрыть", tint = MonetaTheme.colors.onSurface) }
        Text(
            title, modifier = Modifier.weight(1f), style = MonetaTheme.typography.titleLarge,
            color = MonetaTheme.colors.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Scroll bottom padding in edit mode. It is larger than FAB_AREA because the edit screen's button
 * stack is taller than the single save button.
 */
private val FAB_STACK_AREA = 152.dp

/**
 * Lays out the Ready form in one vertically scrolling column: kind, amounts, accounts, category,
 * payee and comment, repeat settings, ending and the upcoming-dates card. After the column it adds
 * the date picker dialog, if one is open.
 */
@Composable
private fun FormBody(
    ready: RecurringFormUiState.Ready,
    model: RecurringFormViewModel,
    onOpenPage: (FormPage) -> Unit,
    modifier: Modifier,
) {
    val form = ready.form
    val data = ready.data
    val focus = LocalFocusManager.current
    // Names the open date picker; null means none. Plain remember, so an open picker does not
    // survive recreation.
    var dateTarget = remember { mutableStateOf<DateTarget?>(null) }
    // Drives whether the category field is shown; the route computes the same mode to choose the
    // picker list.
    val mode = form.categoryMode(data.accounts)
    // Null when no account is set or its id is not among the loaded accounts; the single amount
    // field then shows an empty currency label.
    val accountFrom = data.accounts.firstOrNull { it.id == form.accountId }
    val accountTo = data.accounts.firstOrNull { it.id == form.toAccountId }
    // Two amount fields are shown only for a transfer whose two accounts both resolve and differ
    // in currency, for example one account in RUB and the other in USD; every other case uses one
    // field.
    val crossCurrency =
        form.kind == RuleKind.Transfer &&
            accountFrom != null &&
            accountTo != null &&
            accountFrom.currency != accountTo.currency
    // The bottom padding reserves room under the last card, so the floating buttons do not cover
    // it when the column is scrolled to the end.
    Column(
        modifier =
            modifier
                .verticalScroll(rememberScrollState())
                .padding(start = Spacing.space4, top = 0.dp, end = Spacing.space4, bottom = if (ready.isEdit) FAB_STACK_AREA else FAB_AREA),
        verticalArrangement = Arrangement.spacedBy(Spacing.space3),
    ) {
        // Тип операции
        if (form.kind != RuleKind.Debt) {
            // The selected index is the kind's ordinal, and a tap maps back through
            // RuleKind.entries, so kindOptions must list labels in RuleKind declaration order for
            // the indices it covers. Debt rules hide the switch entirely.
            MtSegmentedButton(
                options = kindOptions,
                selectedIndex = form.kind.ordinal,
                onSelect = { model.setKind(RuleKind.entries[it]) },
            )
        }

        // Сумма(ы)
        val kindTone =
            when (form.kind) {
                // Tone for the single amount field: debt shares the expense tone and transfer is
                // neutral. The cross-currency pair below is always neutral.
                RuleKind.Income -> AmountFieldKind.Income
                RuleKind.Expense, RuleKind.Debt -> AmountFieldKind.Expense
                RuleKind.Transfer -> AmountFieldKind.Neutral
            }
        // In cross-currency mode each field targets its own amount slot through model.focus. A
        // field is highlighted only while the keypad is visible and its slot is the focused one.
        if (crossCurrency) {
            AmountField(
                value = form.amount.display,
                currency = EntryUiMapper.currencyLabel(accountFrom),
                label = "Списать с",
                modifier =
                    Modifier.clickable {
                        // Moves text focus off the comment field before the keypad targets the
                        // From amount.
                        focus.clearFocus()
                        model.focus(AmountSlot.From)
                    },
                kind = AmountFieldKind.Neutral,
                focused = ready.keypadVisible && form.focused == AmountSlot.From,
            )
            AmountField(
                value = form.toAmount.display,
                currency = EntryUiMapper.currencyLabel(accountTo),
                label = "Зачислить на",
                modifier =
                    Modifier.clickable {
                        // Same order for the To amount: drop text focus, then target the To slot.
                        focus.clearFocus()
                        model.focus(AmountSlot.To)
                    },
                kind = AmountFieldKind.Neutral,
                focused = ready.keypadVisible && form.focused == AmountSlot.To,
                hint = "При проведении сумму можно поправить",
            )
        } else {
            // Single-amount layout: a tap opens the keypad without choosing a slot, and the
            // highlight follows keypad visibility alone.
            AmountField(
                value = form.amount.display,
                currency = accountFrom?.let(EntryUiMapper::currencyLabel).orEmpty(),
                label = "Сумма",
                modifier =
                    Modifier.clickable {
                        focus.clearFocus()
                        model.openKeypad()
                    },
                kind = kindTone,
                focused = ready.keypadVisible,
                hint = "При проведении сумму можно поправить",
            )
        }

        // Счёт перевода
        if (form.kind == RuleKind.Transfer) {
            // Both transfer rows share one ordering, built from all accounts plus the two selected
            // ids, so an account sits in the same position in the From and To rows. Only the
            // selected flag and the callback differ between the rows.
            val ordered =
                EntryDefaults
                    .orderedAccounts(
                        data.accounts,
                        emptyList(),
                        setOfNotNull(form.accountId, form.toAccountId),
                    )
            Text("Откуда", color = MonetaTheme.colors.onSurfaceVariant, style = MonetaTheme.typography.labelMedium)
            AccountChips(
                ordered.map { account ->
                    chip(
                        account.id,
                        account.name,
                        account.type.iconName(),
                        form.accountId == account.id,
                    )
                },
                model::selectAccount,
            )
            // The To row highlights toAccountId and sends taps to selectToAccount instead of
            // selectAccount.
            Text("Куда", color = MonetaTheme.colors.onSurfaceVariant, style = MonetaTheme.typography.labelMedium)
            AccountChips(
                ordered.map { account ->
                    chip(
                        account.id,
                        account.name,
                        account.type.iconName(),
                        form.toAccountId == account.id,
                    )
                },
                model::selectToAccount,
            )
        } else if (form.kind != RuleKind.Debt) {
            // Счёт операции: счета из бюджета идут первыми
            val ordered =
                EntryDefaults
                    .orderedAccounts(
                        data.accounts,
                        emptyList(),
                        setOfNotNull(form.accountId),
                    ).sortedWith(compareBy { !it.inBudget })
            // sortedWith is stable, and false sorts before true on !inBudget. So an order of A
            // (off budget), B (in budget), C (in budget) becomes B, C, A, and ties keep the order
            // from orderedAccounts.
            AccountChips(
                ordered.map { account ->
                    chip(
                        account.id,
                        account.name,
                        account.type.iconName(),
                        form.accountId == account.id,
                    )
                },
                model::selectAccount,
            )
        }

        // Категория/получатель + комментарий
        FieldGroup {
            // The category field is hidden when the mode is None; otherwise a tap opens the
            // Categories page in the route.
            if (mode != CategoryMode.None) {
                // Null when no category is set or its id is not loaded; both cases fall back to
                // the generic icon and the no-category text.
                val category = form.categoryId?.let { id -> data.categories.firstOrNull { it.id == id } }
                // Id index handed to categoryVisualOf and categoryPath, so they can resolve other
                // categories by id.
                val byId = data.categories.associateBy { it.id }
                LinkField(
                    icon = category?.let { categoryVisualOf(it, byId).icon } ?: "category",
                    text = category?.let { categoryPath(it, byId) } ?: "Без категории",
                    onClick = { onOpenPage(FormPage.Categories) },
                )
            }
            // Payee link for expense rules only. With no payee, or with an id that is not loaded,
            // the text is empty and the placeholder shows.
            if (form.kind == RuleKind.Expense) {
                val payee = data.payees.firstOrNull { it.id == form.payeeId }
                LinkField(
                    icon = "storefront",
                    text = payee?.name ?: "",
                    placeholder = "Получатель",
                    onClick = { onOpenPage(FormPage.Payee) },
                )
            }
            // Each keystroke goes straight to setComment, and every focus change is reported to
            // the view model; the keyboard Done action only clears focus.
            TextInputField(
                icon = "notes",
                value = form.comment,
                onValueChange = model::setComment,
                modifier = Modifier.onFocusChanged { model.onCommentFocus(it.hasFocus) },
                placeholder = "Комментарий",
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { focus.clearFocus() }),
            )
        }

        // Частота и расписание
        Text(
            "Повтор",
            modifier = Modifier.padding(top = Spacing.space1),
            color = MonetaTheme.colors.onSurfaceVariant,
            style = MonetaTheme.typography.labelMedium,
        )
        // Same index mapping as the kind switch: intervalOptions must follow PeriodUnit
        // declaration order.
        MtSegmentedButton(
            options = intervalOptions,
            selectedIndex = form.interval.ordinal,
            onSelect = { model.setInterval(PeriodUnit.entries[it]) },
            Modifier,
            false,
        )
        RepeatRow(form, model)
        // On a yearly rule the date chip opens the start-date picker, so the yearly date is the
        // rule's start date.
        ScheduleDetails(form, model, onPickYearDate = { dateTarget.value = DateTarget.Start })

        // До какого срока / сколько раз
        EndingGroup(
            state = form,
            model = model,
            onStartDate = { dateTarget.value = DateTarget.Start },
            onEndDate = { dateTarget.value = DateTarget.End },
        )

        // Сколько осталось и ближайшие даты
        NextDates(form, ready)
    }

    // The dialog is composed outside the scrolling column. onPick writes the chosen date through
    // the view model, and onDismiss clears the target.
    when (dateTarget.value) {
        DateTarget.Start ->
            RuDatePickerDialog(
                initial = form.startDate,
                onPick = model::setStartDate,
                onDismiss = { dateTarget.value = null },
            )
        DateTarget.End ->
            RuDatePickerDialog(
                initial = form.endDate,
                onPick = model::setEndDate,
                onDismiss = { dateTarget.value = null },
            )
        null -> Unit
    }
}

/**
 * Kind switch labels; index i stands for RuleKind.entries[i].
 */
private val kindOptions = listOf("Расход", "Доход", "Перевод")

/**
 * Interval switch labels; index i stands for PeriodUnit.entries[i].
 */
private val intervalOptions = listOf("День", "Неделя", "Месяц", "Год")

// Нижний отступ, чтобы скролл не заезжал под плавающие кнопки.
private val FAB_AREA = 96.dp

/** Чип счёта для пикера; [selected] отмечает выбранный. */
private fun chip(
    id: AccountId,
    name: String,
    icon: String,
    selected: Boolean,
) = AccountChipUi(id, name, icon, selected)

/** «Раз в [шаг] [единица]». В режиме по дням единица заменяется на «дн.». */
@Composable
private fun RepeatRow(
    state: RecurringFormState,
    model: RecurringFormViewModel,
) {
    // The number shown is shownStep. With byDays set, the unit reads as days whatever the
    // interval; otherwise it comes from unitLabels, where getValue throws for a unit missing from
    // the map.
    val colors = MonetaTheme.colors
    Row(
        horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Раз в", color = colors.onSurface, style = MonetaTheme.typography.bodyLarge)
        // Each tap asks the view model to move the step by one; any lower or upper bound is
        // applied there, not in this row.
        Stepper(
            value = state.shownStep,
            onMinus = { model.changeStep(-1) },
            onPlus = { model.changeStep(1) },
        )
        Text(
            if (state.byDays) "дн." else unitLabels.getValue(state.interval),
            color = colors.onSurface,
            style = MonetaTheme.typography.bodyLarge,
        )
    }
}

/** Капсула «− N +» для шага периода. */
@Composable
private fun Stepper(
    value: Int,
    onMinus: () -> Unit,
    onPlus: () -> Unit,
    modifier: Modifier = Modifier,
    minDescription: String = "Меньше",
    plusDescription: String = "Больше",
) {
    // Fixed 40dp pill outlined in the theme outline color, holding minus, the value and plus side
    // by side.
    val colors = MonetaTheme.colors
    Row(
        modifier = modifier
            .height(40.dp)
            .clip(MtShapes.full)
            .border(1.dp, colors.outline, MtShapes.full),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        StepButton("remove", minDescription, onMinus)
        // Tabular figures give each digit the same width, and the 20dp minimum width holds space
        // for one-digit values, so the buttons shift less as the number changes.
        Text(
            value.toString(),
            modifier = Modifier.defaultMinSize(minWidth = 20.dp),
            color = colors.onSurface,
            maxLines = 1,
            style = MonetaTheme.typography.titleMedium.copy(fontFeatureSettings = "tnum"),
        )
        StepButton("add", plusDescription, onPlus)
    }
}

/**
 * 40dp square tap target with a 20dp icon; description is the accessibility label for the step
 * action.
 */
@Composable
private fun StepButton(
    icon: String,
    description: String,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier.size(40.dp).clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        MtIcon(icon, contentDescription = description, size = 20.dp, tint = MonetaTheme.colors.onSurfaceVariant)
    }
}

// Schedule controls for the selected repeat interval: weekdays, day of month or yearly date.
@Composable
private fun ScheduleDetails(
    state: RecurringFormState,
    model: RecurringFormViewModel,
    onPickYearDate: () -> Unit,
) {
    val colors = MonetaTheme.colors
    when (state.interval) {
        // Daily rules add no schedule controls here.
        PeriodUnit.DAY -> {}
        PeriodUnit.WEEK ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // One circle per DayOfWeek entry in enum order, Monday first. Each circle reads
                // its selection from state.weekdays and toggles that day in the view model.
                DayOfWeek.entries.forEach { dow ->
                    val label = run {
                        val s = RuDates.weekdayShort(dow)
                        // Upper-cases only the first character of the short weekday name; the
                        // empty check keeps substring from throwing on an empty name.
                        if (s.isEmpty()) s else s.substring(0, 1).uppercase() + s.substring(1)
                    }
                    WeekdayCircle(label, dow in state.weekdays) { model.toggleWeekday(dow) }
                }
            }
        // Monthly rules pick either a calendar day of the month or a fixed length in days, and the
        // switch subtitle describes the current choice.
        PeriodUnit.MONTH -> {
            SwitchRow(
                "Календарный месяц",
                state.calendarMonth,
                model::setCalendarMonth,
                subtitle =
                    if (state.calendarMonth) "в одно и то же число, длина месяца не важна"
                    else "ровно через N дней — для подписок на 28 или 30 дней",
            )
            // The day controls appear only in calendar mode; fixed-length mode shows nothing more
            // here.
            if (state.calendarMonth) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Число", style = MonetaTheme.typography.bodyMedium, color = colors.onSurfaceVariant)
                    // The day chip and the last-day chip highlight exclusively: when monthDay
                    // equals LAST_DAY, the last-day chip is selected and the day chip is not.
                    MonthDayChip(state.monthDay, model::setMonthDay)
                    // 31 means «последний день месяца».
                    MtFilterChip("последний день", state.monthDay == RecurringFormState.LAST_DAY, { model.setMonthDay(RecurringFormState.LAST_DAY) })
                }
            }
        }
        // The yearly chip shows the start date's day and month and is always drawn selected.
        PeriodUnit.YEAR ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Дата", style = MonetaTheme.typography.bodyMedium, color = colors.onSurfaceVariant)
                MtFilterChip(
                    RuDates.dayMonth(state.startDate),
                    icon = "calendar_today",
                    selected = true,
                    onClick = onPickYearDate,
                )
            }
    }
}

/**
 * Dropdown chip for a fixed day of the month, 1 through MAX_PICKED_DAY. The last-day value is set
 * by the separate chip, so for it this chip shows a generic label and appears unselected.
 */
@Composable
private fun MonthDayChip(day: Int, onPick: (Int) -> Unit) {
    // Dropdown open flag; picking a day closes the menu before reporting the pick.
    var open by remember { mutableStateOf(false) }
    val isLast = day == RecurringFormState.LAST_DAY
    Box {
        MtFilterChip(
            text = if (isLast) "число" else "$day-го",
            selected = !isLast,
            onClick = { open = true },
            dropdown = true,
        )
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            for (d in 1..MAX_PICKED_DAY) {
                DropdownMenuItem(
                    text = { Text("$d-го") },
                    onClick = {
                        open = false
                        onPick(d)
                    },
                )
            }
        }
    }
}

/**
 * 44dp circle: a selected day is filled with secondaryContainer and has no outline, an unselected
 * one is transparent with an outlineVariant ring. Role.Checkbox marks it as a toggle for
 * accessibility.
 */
@Composable
private fun WeekdayCircle(label: String, selected: Boolean, onClick: () -> Unit) {
    val c = MonetaTheme.colors
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(MtShapes.full)
            .background(if (selected) c.secondaryContainer else Color.Transparent)
            .then(
                if (selected) Modifier
                else Modifier.border(1.dp, c.outlineVariant, MtShapes.full),
            )
            .clickable(role = Role.Checkbox, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (selected) c.onSecondaryContainer else c.onSurfaceVariant,
            style = MonetaTheme.typography.labelLarge.copy(fontSize = 14.sp, lineHeight = 20.sp),
        )
    }
}

/**
 * Wraps the start and ending rows in a FieldGroup; its content lambda supplies the ColumnScope
 * that EndingGroupContent extends.
 */
@Composable
private fun EndingGroup(
    state: RecurringFormState,
    model: RecurringFormViewModel,
    onStartDate: () -> Unit,
    onEndDate: () -> Unit,
) {
    FieldGroup { EndingGroupContent(state, onStartDate, onEndDate, model) }
}

// Lays out the ending section of the recurring form: the start date row,
// the ending choice chips, and the end date or occurrence count rows.
// The members below are declared elsewhere in this file and are used here:
//   @Composable private fun Stepper(value: Int, onMinus: () -> Unit, onPlus: () -> Unit, modifier: Modifier = Modifier, minDescription: String = ..., plusDescription: String = ...)
//   @Composable private fun ValueRow(icon: String?, label: String, value: String, onClick: () -> Unit)
//   private fun fullDate(date: LocalDate): String
@Composable
private fun ColumnScope.EndingGroupContent(
    state: RecurringFormState,
    onStartClick: () -> Unit,
    onEndDateClick: () -> Unit,
    model: RecurringFormViewModel,
) {
    // The start date row opens the start picker, the same one the yearly date chip uses.
    ValueRow(icon = "event", label = "Начало", value = fullDate(state.startDate), onClick = onStartClick)
    Row(
        modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MtIcon("event_busy", tint = MonetaTheme.colors.onSurfaceVariant)
        Text(
            "Окончание",
            modifier = Modifier.weight(1f),
            style = MonetaTheme.typography.bodyMedium,
            color = MonetaTheme.colors.onSurfaceVariant,
        )
        // Three compact chips set Never, Date or Count. Each compares against state.ending, so
        // exactly one is highlighted.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            MtFilterChip("никогда", state.ending == RuleEnding.Never, { model.setEnding(RuleEnding.Never) }, compact = true)
            MtFilterChip("дата", state.ending == RuleEnding.Date, { model.setEnding(RuleEnding.Date) }, compact = true)
            MtFilterChip("N раз", state.ending == RuleEnding.Count, { model.setEnding(RuleEnding.Count) }, compact = true)
        }
    }
    // Extra row for the chosen ending: nothing for Never, the last-repeat date for Date, a count
    // stepper for Count.
    when (state.ending) {
        RuleEnding.Never -> Unit
        RuleEnding.Date -> ValueRow(
            icon = null,
            label = "Последний повтор",
            value = fullDate(state.endDate),
            onClick = onEndDateClick,
        )
        RuleEnding.Count -> Row(
            modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 44.dp),
            horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 24dp spacer lines the label up with rows that start with an icon.
            Box(Modifier.size(24.dp))
            Text(
                "Сколько раз",
                modifier = Modifier.weight(1f),
                style = MonetaTheme.typography.bodyMedium,
                color = MonetaTheme.colors.onSurfaceVariant,
            )
            // The count moves by one per tap through the view model, which owns any bounds on it.
            Stepper(state.count, { model.changeCount(-1) }, { model.changeCount(1) })
        }
    }
}

// The shared text constants and unit labels used by this screen.

/** Максимум выбираемого числа месяца. */
private const val MAX_PICKED_DAY = 30

/**
 * Footnote wording for a new rule; NextDates shows the same sentence when not editing.
 */
private const val NEW_FOOTNOTE =
    "Сама не проводится: в ленте появится в свой день с кнопками «Провести» и «Пропустить»."
/**
 * Footnote wording for an existing rule, matching the edit branch in NextDates.
 */
private const val EDIT_FOOTNOTE =
    "Изменения — только для будущих повторов. Уже проведённые операции не меняются."
private const val AMOUNT_HINT = "При проведении сумму можно поправить"
private const val LAST_DAY_CHIP = "последний день"
private const val NO_CATEGORY = "Без категории"

/**
 * Unit shown after the step number; the DAY label matches the one RepeatRow uses in by-days mode.
 */
private val unitLabels = mapOf(
    PeriodUnit.DAY to "дн.",
    PeriodUnit.WEEK to "нед.",
    PeriodUnit.MONTH to "мес.",
    PeriodUnit.YEAR to "год",
)

/**
 * Full-width clickable row at least 44dp tall: an icon or a spacer, then a weighted label that
 * pushes the value to the end.
 */
@Composable
private fun ValueRow(
    icon: String?,
    label: String,
    value: String,
    onClick: () -> Unit,
){
    val colors = MonetaTheme.colors
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 44.dp)
            .clickable(role = Role.Button, onClick = onClick),
    ){
        // Without an icon, an empty box keeps the label aligned with the other rows.
        if(icon != null) MtIcon(icon, tint = colors.onSurfaceVariant)
        else Box(modifier = Modifier.size(24.dp))
        Text(label, style = MonetaTheme.typography.bodyMedium, color = colors.onSurfaceVariant, modifier = Modifier.weight(1f))
        Text(value, style = MonetaTheme.typography.bodyLarge, color = colors.onSurface)
    }
}

/**
 * Formats the date as the RuDates day-and-month text, followed by a space and the year number.
 */
private fun fullDate(date: LocalDate): String = "${RuDates.dayMonth(date)} ${date.year}"

/**
 * Upcoming-dates card with a dashed border in the planned color. The dates come from
 * state.nextDates evaluated against ready.today, and the footnote switches between edit and create
 * wording.
 */
@Composable
private fun NextDates(
    state: RecurringFormState,
    ready: RecurringFormUiState.Ready,
) {
    val extendedColors = MonetaTheme.extendedColors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .dashedBorder(width = 1.5.dp, color = extendedColors.planned, shape = MtShapes.md)
            .padding(Spacing.space3),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            MtIcon("event_repeat", size = 18.dp, tint = extendedColors.planned)
            // The nextDates result is interpolated as it is, so its string form decides how the
            // list reads.
            Text(
                "Ближайшие: ${state.nextDates(ready.today)}",
                style = MonetaTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                color = extendedColors.planned,
            )
        }
        Text(
            if (ready.isEdit) "Изменения — только для будущих повторов. Уже проведённые операции не меняются."
            else "Сама не проводится: в ленте появится в свой день с кнопками «Провести» и «Пропустить».",
            style = MonetaTheme.typography.bodySmall,
            color = MonetaTheme.colors.onSurfaceVariant,
        )
    }
}
