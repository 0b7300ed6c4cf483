/*
 * Renders the budget screen. It collects BudgetViewModel state and shows nothing while loading, a
 * start prompt when no budget is configured, or a scrolling month list once ready. Which overlay
 * is open lives in three saveable holders (budget sheet, envelope edit and allocation month) plus
 * an unsaved saving flag. Private extension helpers on those MutableState holders let callbacks
 * write the same state the screen reads. Opening the editor clears the sheet, and effects close
 * any sheet, edit or allocation dialog that no longer matches the displayed month.
 */
package app.moneta.feature.budget.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.moneta.core.designsystem.component.DialogSystemBars
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.OperationId
import app.moneta.core.model.recurring.RecurringOperationId
import app.moneta.feature.budget.state.AllocateViewModel
import app.moneta.feature.budget.state.BudgetUiState
import app.moneta.feature.budget.state.BudgetViewModel
import app.moneta.feature.budget.state.EnvelopeUi
import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.moneta.core.designsystem.component.MtFullScreenDialog
import app.moneta.core.model.money.CurrencyMinorUnits
import app.moneta.feature.budget.state.AllocateEditor
import androidx.compose.foundation.layout.BoxScope
import app.moneta.feature.budget.state.AllocateUiState
import kotlin.uuid.Uuid
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.unit.dp
import app.moneta.core.designsystem.component.EnvelopeGroupHeader
import app.moneta.core.designsystem.component.ToAssign
import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.formatAmount
import app.moneta.core.designsystem.format.RuDates
import app.moneta.core.designsystem.format.ruPlural
import app.moneta.core.model.money.sum
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.withCurrencyGlyphs
import app.moneta.feature.budget.state.ExpectedIncomeUi
import app.moneta.feature.budget.state.ExpectedVerdict
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import app.moneta.core.budget.BudgetWarning
import app.moneta.core.designsystem.component.EnvelopeNote
import app.moneta.core.designsystem.component.EnvelopeNoteKind
import app.moneta.core.model.money.CurrencyCode
import androidx.compose.ui.text.style.TextAlign
import app.moneta.core.budget.BreakdownLine
import app.moneta.core.designsystem.component.MtButton
import kotlinx.datetime.minusMonth
import app.moneta.feature.budget.state.EnvelopeGroupUi

/**
 * Hosts the month list and its three overlay kinds (editor sheet, budget sheet, allocation dialog)
 * in one Box. initialSheet, initialEdit and initialAllocate only seed the saveable holders when
 * they are first created, so later changes to them reopen nothing. initialAllocateFocus is passed
 * to the dialog on every composition.
 */
@Composable
fun BudgetScreen(
    viewModel: BudgetViewModel,
    currentMonth: YearMonth,
    /** Provides the allocation view model for the given month. */
    allocateViewModel: @Composable (YearMonth) -> AllocateViewModel,
    initialSheet: BudgetSheet? = null,
    initialEdit: EnvelopeEdit? = null,
    /** Month to open the allocation dialog on. */
    initialAllocate: YearMonth? = null,
    /** Category the allocation dialog starts focused on when [initialAllocate] is set. */
    initialAllocateFocus: CategoryId? = null,
    onBack: (() -> Unit)? = null,
    onOpenOperation: (OperationId) -> Unit = {},
    /** Posts an occurrence of a recurring operation on the given date. */
    onPostRecurring: (RecurringOperationId, LocalDate) -> Unit = { _, _ -> },
    /** Routes to the category-creation surface. */
    onNewCategory: () -> Unit = {},
) {
    // Collection pauses while the lifecycle is below STARTED, and the last value stays shown.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Sheet, edit and allocation month are kept across recreation.
    val sheetState = rememberSaveable(saver = BudgetSheetStateSaver) { mutableStateOf(initialSheet) }
    // The holder is kept alongside the delegate because the helpers below take MutableState
    // parameters and must write the very state this screen reads.
    var sheet by sheetState
    // Same pattern as the sheet; the saver lets a half-typed edit survive recreation together with
    // its month.
    val editState = rememberSaveable(saver = EnvelopeEditStateSaver) { mutableStateOf(initialEdit) }
    var edit by editState
    // A delegate alone is enough here, since allocateMonth is only written by lambdas inside this
    // function.
    var allocateMonth by rememberSaveable(saver = AllocateMonthStateSaver) {
        mutableStateOf(initialAllocate)
    }
    // True while an edit command is in flight.
    val savingState = remember { mutableStateOf(false) }
    // This uses plain remember, not rememberSaveable, so after recreation the flag starts false.
    var saving by savingState

    // Clears the edit and the saving flag together, so the next editor does not start with saving
    // still marked as in progress.
    fun closeEdit() {
        edit = null
        saving = false
    }

    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on the view model, so collection restarts only when a different instance arrives. The
    // collector is given both the snackbar host and savingState.
    LaunchedEffect(viewModel) {
        viewModel.errors.collect(SaveErrorCollector(snackbarHostState, savingState))
    }
    // Remembered outside the state branches, so the scroll position is kept while the state passes
    // through Loading and back to Ready.
    val listState = rememberLazyListState()

    // Null while loading or unconfigured. Every overlay below checks it, so none opens without a
    // displayed month.
    val ready = state as? BudgetUiState.Ready

    // Opens the envelope editor on the shown month, optionally with an amount.
    fun openEdit(categoryId: CategoryId, amount: Money? = null) {
        // Before the first Ready state there is no envelope list, so the request is dropped.
        val displayed = ready ?: return
        // The sheet is cleared first so a budget sheet and the editor do not stack. The helper may
        // set the sheet again when the category is not listed.
        sheet = null
        editState.openEdit(displayed, sheetState, categoryId, amount)
    }

    Box(modifier = Modifier.fillMaxSize().background(MonetaTheme.colors.surface)) {
        when (val current = state) {
            BudgetUiState.Loading -> Unit
            is BudgetUiState.NotConfigured ->
                NotConfiguredContent(current, currentMonth, viewModel::startBudget)
            is BudgetUiState.Ready ->
                MonthContent(
                    state = current,
                    listState = listState,
                    onBack = onBack,
                    onPrevious = viewModel::showPreviousMonth,
                    onNext = viewModel::showNextMonth,
                    onOpenFree = { sheet = BudgetSheet.Free },
                    onOpenExpected = { sheet = BudgetSheet.Expected },
                    onOpenEnvelope = { categoryId ->
                        // Editable months with a free figure open the editor; otherwise the
                        // envelope breakdown is shown.
                        if (current.canEdit && current.free != null) {
                            openEdit(categoryId)
                        } else {
                            sheet = BudgetSheet.Envelope(categoryId)
                        }
                    },
                    onAllocate = { allocateMonth = current.month },
                    onNewCategory = onNewCategory,
                )
        }

        // The envelope being edited, looked up in the shown month.
        val editing = edit
        // Matched by category id. This is null when the category is missing from the shown month's
        // envelopes, which hides the editor without clearing the edit.
        val ui: EnvelopeUi? =
            editing?.let { current -> ready?.envelopes?.find { it.categoryId == current.categoryId } }
        // Null for months without a free figure, so no editor appears on those months.
        val total: Money? = ready?.free?.total
        // All five conditions must hold. An edit for another month stays in state until the
        // month-change effect below clears it.
        if (ready != null && editing != null && editing.month == ready.month && ui != null && total != null) {
            // Collected only while the editor is composed; the map is keyed by category and read
            // inside the sheet content.
            val lastMonthSpent = viewModel.lastMonthSpent.collectAsStateWithLifecycle()
            // skipPartiallyExpanded makes the sheet open straight to its full height.
            val editSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
            // Dismissing by swipe or scrim goes through closeEdit, so unsaved text is discarded
            // and the saving flag is reset.
            ModalBottomSheet(
                onDismissRequest = ::closeEdit,
                sheetState = editSheetState,
                shape = MtShapes.sheet,
                containerColor = MonetaTheme.colors.surfaceContainerLow,
                scrimColor = MonetaTheme.colors.scrim,
                dragHandle = null,
            ) {
                // Save closes the editor only on success; a failure keeps it open and re-enables
                // it.
                envelopeSheetContent(
                    edit = editing,
                    envelope = ui,
                    ready = ready,
                    free = total,
                    lastMonthSpent = lastMonthSpent,
                    model = viewModel,
                    editState = editState,
                    sheet = sheetState,
                    saving = savingState,
                )
            }
        }

        // A local copy, so the when below can smart-cast the delegated property.
        val openSheet = sheet
        // Opening the breakdown from the editor sets the sheet without clearing the edit, so this
        // sheet and the editor can be composed together; this one is declared later.
        if (ready != null && openSheet != null) {
            val budgetSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
            ModalBottomSheet(
                onDismissRequest = { sheet = null },
                sheetState = budgetSheetState,
                shape = MtShapes.sheet,
                containerColor = MonetaTheme.colors.surfaceContainerLow,
                scrimColor = MonetaTheme.colors.scrim,
                dragHandle = null,
            ) {
                DialogSystemBars()
                // Exhaustive over the three BudgetSheet kinds. The Envelope branch takes its
                // category from openSheet and routes a picked amount, or null, to
                // editFromEnvelopeSheet.
                when (openSheet) {
                    BudgetSheet.Free -> FreeSheet(ready)
                    BudgetSheet.Expected -> ExpectedSheet(ready, onOpenOperation, onPostRecurring)
                    is BudgetSheet.Envelope ->
                        EnvelopeSheet(
                            ready,
                            openSheet.categoryId,
                            { amount -> editFromEnvelopeSheet(ready, sheetState, editState, openSheet, amount) },
                            onPostRecurring,
                        )
                }
            }
        }

        // Declared after the list and both sheets inside the Box, so within this layout it is
        // drawn above the month list, pinned to the bottom centre.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter).padding(Spacing.space4),
        )
    }

    // The expected sheet closes once the shown month has nothing expected.
    LaunchedEffect(ready == null, ready?.expected == null, sheet) {
        // Skipped until a Ready state exists, so a sheet restored during loading is not closed
        // early.
        val displayed = ready ?: return@LaunchedEffect
        // The keys track whether the expected figure is null, not its amount. The effect therefore
        // reruns when the figure disappears or the open sheet changes.
        if (displayed.expected == null && sheet == BudgetSheet.Expected) sheet = null
    }
    // Allocation and edits left on a month that is no longer shown are closed.
    LaunchedEffect(ready?.month, allocateMonth, edit?.month) {
        // Also waits for Ready, so holders restored before data loads are kept until the first
        // month arrives.
        val displayed = ready ?: return@LaunchedEffect
        // Example: allocation is opened on one month, then the user pages to the next.
        // allocateMonth no longer matches the shown month and is cleared.
        if (allocateMonth != null && allocateMonth != displayed.month) allocateMonth = null
        // Goes through closeEdit, so the saving flag is cleared along with the stale edit.
        if (edit != null && edit?.month != displayed.month) closeEdit()
    }

    // The dialog also requires allocateMonth to equal the shown month. This keeps it hidden in the
    // frame before the effect above nulls allocateMonth.
    if (ready != null && allocateMonth == ready.month) {
        AllocateDialog(
            ui = ready,
            allocateViewModel = allocateViewModel,
            focusCategoryId = initialAllocateFocus,
            snackbarHostState = snackbarHostState,
            onDismiss = { allocateMonth = null },
            onCreateCategory = onNewCategory,
        )
    }
}

/**
 * Writes through the holder, so helpers that lack the delegated local can still change which sheet
 * is open.
 */
private fun MutableState<BudgetSheet?>.setBudgetSheet(sheet: BudgetSheet?) {
    this.value = sheet
}

private fun MutableState<EnvelopeEdit?>.setEnvelopeEdit(edit: EnvelopeEdit?) {
    this.value = edit
}

private fun MutableState<Boolean>.setSaving(saving: Boolean) {
    this.value = saving
}

/**
 * Mirrors the local closeEdit in BudgetScreen, for helpers that only hold the MutableState
 * objects.
 */
private fun MutableState<EnvelopeEdit?>.closeEdit(saving: MutableState<Boolean>) {
    setEnvelopeEdit(null)
    saving.setSaving(false)
}

private fun BudgetViewModel.save(
    saving: MutableState<Boolean>,
    edit: MutableState<EnvelopeEdit?>,
    categoryId: CategoryId,
    amount: Money,
) {
    // Drops repeat saves while one is in flight. The flag is cleared only when setAllocated calls
    // onDone, which also closes the editor.
    if (saving.value) return
    // The flag is raised before setAllocated, so a second tap arriving during the call hits the
    // guard above.
    saving.setSaving(true)
    // onDone captures the holders, not a snapshot, so closing acts on whatever edit is current
    // when the call completes.
    setAllocated(categoryId, amount, onDone = { edit.closeEdit(saving) })
}

// Opens the inline editor for an envelope; falls back to the envelope sheet when it is not listed.
private fun MutableState<EnvelopeEdit?>.openEdit(
    ui: BudgetUiState.Ready?,
    sheet: MutableState<BudgetSheet?>,
    categoryId: CategoryId,
    seed: Money? = null,
) {
    // Without a Ready state there is nothing to look the envelope up in.
    if (ui == null) return
    val month = ui.month ?: return
    // Searched in the same envelope list the screen uses to find the edited envelope, so an edit
    // opened here can be displayed by the editor.
    val envelope = ui.envelopes.find { it.categoryId == categoryId }
    // Unlisted categories get the read-only breakdown instead, and the edit holder is left as it
    // was.
    if (envelope == null) {
        sheet.setBudgetSheet(BudgetSheet.Envelope(categoryId))
        return
    }
    // Example: with no seed and 5000 allocated, the editor text starts from 5000. A seed of 1200
    // picked from the breakdown starts it at 1200 instead.
    val initial = seed ?: envelope.allocated.total
    // The text comes from AllocateEditor.seed, given the amount and the minor-unit count of its
    // currency.
    setEnvelopeEdit(
        EnvelopeEdit(
            categoryId = categoryId,
            month = month,
            text =
                AllocateEditor.seed(
                    initial,
                    CurrencyMinorUnits.of(initial.currency),
                ),
        ),
    )
}

/**
 * Reads last month's spending for the edited category and wires the editor's callbacks back to the
 * screen's holders. It is a ColumnScope extension because it is called inside the sheet's column
 * content.
 */
@Composable
private fun ColumnScope.envelopeSheetContent(
    edit: EnvelopeEdit,
    envelope: EnvelopeUi,
    ready: BudgetUiState.Ready,
    free: Money,
    lastMonthSpent: State<Map<CategoryId, Money>>,
    model: BudgetViewModel,
    editState: MutableState<EnvelopeEdit?>,
    sheet: MutableState<BudgetSheet?>,
    saving: MutableState<Boolean>,
) {
    DialogSystemBars()
    // Null when the category has no entry in the last-month map.
    val categoryLastMonthSpent = lastMonthSpent.value[edit.categoryId]
    // Each change replaces the whole EnvelopeEdit through onEdit. Opening the breakdown sets the
    // sheet but keeps the edit, and onSave passes through the in-flight guard in save.
    EnvelopeEditSheet(
        envelope = envelope,
        month = ready.month,
        free = free,
        lastMonthSpent = categoryLastMonthSpent,
        edit = edit,
        onEdit = { editState.setEnvelopeEdit(it) },
        onOpenBreakdown = {
            sheet.setBudgetSheet(BudgetSheet.Envelope(edit.categoryId))
        },
        onSave = { model.save(saving, editState, edit.categoryId, it) },
    )
}

/**
 * Runs when the envelope breakdown returns, either with a picked amount or with null.
 */
private fun editFromEnvelopeSheet(
    ui: BudgetUiState.Ready,
    sheet: MutableState<BudgetSheet?>,
    editState: MutableState<EnvelopeEdit?>,
    envelopeSheet: BudgetSheet.Envelope,
    picked: Money?,
) {
    // Cleared before openEdit, which may set the Envelope sheet again when the category is not
    // listed.
    sheet.setBudgetSheet(null)
    if (picked == null) {
        val kept = editState.value
        // Example: while editing category A with unsaved text, the breakdown for A returns null.
        // The edit matches A and is kept as typed. For another category, or with no edit, a fresh
        // editor is seeded from the allocated total.
        val stableEdit = kept?.categoryId == envelopeSheet.categoryId
        if (!stableEdit) editState.openEdit(ui, sheet, envelopeSheet.categoryId, picked)
    } else {
        // A picked amount always reseeds the editor, replacing any text typed for the same
        // category.
        editState.openEdit(ui, sheet, envelopeSheet.categoryId, picked)
    }
}

/**
 * Obtains the allocation view model for the shown month and shows it in a full-screen dialog.
 * Back, confirm and the dismiss request all run closeDialog.
 */
@Composable
private fun AllocateDialog(
    ui: BudgetUiState.Ready,
    allocateViewModel: @Composable (YearMonth) -> AllocateViewModel,
    focusCategoryId: CategoryId?,
    snackbarHostState: SnackbarHostState,
    onDismiss: () -> Unit,
    onCreateCategory: () -> Unit,
) {
    val model = allocateViewModel(ui.month)
    // pin(null) runs before onDismiss on every exit path.
    val closeDialog = {
        model.pin(null)
        onDismiss()
    }
    val state = model.state.collectAsStateWithLifecycle()
    // Keyed on the model, so a model for another month gets its own collector. Each error message
    // goes to the shared snackbar host.
    LaunchedEffect(model) {
        model.errors.collect { error ->
            snackbarHostState.showSnackbar(error.message ?: "")
        }
    }
    MtFullScreenDialog(
        onDismissRequest = closeDialog,
    ) {
        // Back and confirm both run closeDialog; nothing here commits the allocation itself.
        AllocateDialogContent(
            uiState = state,
            featureState = ui,
            allocateModel = model,
            initialFocus = focusCategoryId,
            onBack = closeDialog,
            onConfirm = closeDialog,
            onNewCategory = onCreateCategory,
            snackbarHostState = snackbarHostState,
        )
    }
}

/**
 * The BoxScope receiver lets the snackbar below be aligned to the bottom of the dialog.
 */
@Composable
private fun BoxScope.AllocateDialogContent(
    uiState: State<AllocateUiState>,
    featureState: BudgetUiState.Ready,
    allocateModel: AllocateViewModel,
    initialFocus: CategoryId?,
    onBack: () -> Unit,
    onConfirm: () -> Unit,
    onNewCategory: () -> Unit,
    snackbarHostState: SnackbarHostState,
) {
    // For the Ready state, the model's focus wins over the initial focus; initialFocus is used
    // only while the model has none.
    when (val resolvedState = uiState.value) {
        AllocateUiState.Loading -> Unit
        AllocateUiState.Unavailable -> {
            // Nothing to allocate: leave the dialog right away.
            LaunchedEffect(Unit) {
                // LaunchedEffect(Unit) runs once per entry into this branch, so onBack is not
                // called again on recomposition.
                onBack()
            }
        }

        is AllocateUiState.Ready -> AllocateScreen(
            state = resolvedState,
            featureState = featureState,
            selectedCategory = allocateModel.focus ?: initialFocus,
            onFocus = AllocatePinSetter(allocateModel),
            onSetAllocated = AllocateAmountSetter(allocateModel),
            onKeypadShown = AllocateKeypadToggle(allocateModel),
            onCancel = onBack,
            onConfirm = onConfirm,
            onNewCategory = onNewCategory,
            showKeypad = allocateModel.keypadShown,
        )
    }

    // Shares the SnackbarHostState with the screen, so errors collected in AllocateDialog are
    // shown inside the dialog's content.
    SnackbarHost(hostState = snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter).padding(Spacing.space4))
}

// The month content: a lazy list with the month header, the free and expected
// figures, warnings, envelope groups with their envelopes, and the new-category row.
@Composable
private fun MonthContent(
    state: BudgetUiState.Ready,
    listState: LazyListState,
    onBack: (() -> Unit)?,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onOpenFree: () -> Unit,
    onOpenExpected: () -> Unit,
    onOpenEnvelope: (CategoryId) -> Unit,
    onAllocate: () -> Unit,
    onNewCategory: () -> Unit,
) {
    val mainCurrency = state.mainCurrency
    val envelopes = state.envelopes
    LazyColumn(
        Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(bottom = Spacing.space6),
    ) {
        item {
            MonthHeader(state.month, onBack, onPrevious, onNext)
        }

        item {
            Column(
                Modifier.padding(horizontal = Spacing.space4),
                verticalArrangement = Arrangement.spacedBy(Spacing.space3),
            ) {
                // Without a free figure, the month is shown for reference, with a note naming the
                // budget's start month.
                val free = state.free
                if (free != null) {
                    Column(verticalArrangement = Arrangement.spacedBy(Spacing.space1)) {
                        ToAssign(
                            free.total,
                            "на бюджетных счетах",
                            onOpenFree,
                            onAllocate,
                            negativeHint =
                                "Нажмите на конверт и уменьшите сумму — разница вернётся в Свободные.",
                        )
                        // The expected row appears only next to a free figure, and only when the
                        // month has an expected value.
                        state.expected?.let { ExpectedRow(it, onOpenExpected) }
                    }
                } else {
                    InfoPlate(
                        "Бюджет ведётся с ${RuDates.genitive(state.startMonth)} " +
                            "${state.startMonth.year}. Здесь — справочно, что было " +
                            "запланировано и потрачено до старта.",
                        inset = 0.dp,
                    )
                }
                // A single plate summarises all warnings, rather than one per warning.
                if (state.warnings.isNotEmpty()) WarningsPlate(state.warnings)
            }
        }

        // The totals span every envelope of the month, not one group.
        item { EnvelopeListHeader(envelopes, mainCurrency, state) }

        // Groups without subcategories get no header, only their envelope rows.
        state.groups.forEach { group ->
            if (group.hasSubcategories) {
                item(key = "group-${group.categoryId}") {
                    // Example: envelopes with 300 and 200 available plus one unknown give
                    // "доступно 500". If none is known, the caption is empty.
                    val available = group.envelopes.mapNotNull { it.available?.total }
                    // Tapping a group header goes through the same onOpenEnvelope as an envelope,
                    // using the group's own category id.
                    EnvelopeGroupHeader(
                        group.name,
                        if (available.isEmpty()) "" else "доступно " + formatAmount(available.sum(mainCurrency), AmountSign.Auto),
                        Modifier.clickable { onOpenEnvelope(group.categoryId) },
                        "chevron_right",
                    )
                }
            }
            // Envelope keys carry an "env-" prefix and headers carry "group-", so a group and the
            // envelope of the same category do not clash.
            items(
                group.envelopes.size,
                key = MonthItemKey({ "env-${it.categoryId}" }, group.envelopes),
            ) { index ->
                MonthItem(group.envelopes, state, onOpenEnvelope)(this, index)
            }
        }
        // A fixed key keeps this last row stable as groups above it change.
        item(key = "new-category") { NewCategoryRow(onNewCategory) }
    }
}

/**
 * A full-width 56dp row exposed with the button role; the icon and label share the primary colour.
 */
@Composable
fun NewCategoryRow(onClick: () -> Unit) {
    val primary = MonetaTheme.colors.primary
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = Spacing.space4),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
        verticalAlignment = Alignment.CenterVertically
    ) {
        MtIcon("add", tint = primary)
        Text(
            "Новая категория",
            color = primary,
            style = MonetaTheme.typography.labelLarge
        )
    }
}

/**
 * Строка «Ожидается до конца месяца» с суммой ожидаемых поступлений и
 * подстрокой; нажатие вызывает [onClick].
 */
@Composable
private fun ExpectedRow(
    ui: ExpectedIncomeUi,
    onClick: () -> Unit,
) {
    val colors = MonetaTheme.colors
    val planned = MonetaTheme.extendedColors.planned
    // Short verdicts colour the subline with the error colour; every other verdict uses
    // onSurfaceVariant.
    val isShort = ui.verdict is ExpectedVerdict.Short

    // The 48dp minimum height keeps the tap target. Clipping before clickable bounds the ripple to
    // the shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(MtShapes.xs)
            .clickable(
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = Spacing.space1, vertical = Spacing.space2),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 18dp icon is centred in a 20dp box, matching the 20dp chevron at the end.
        Box(
            modifier = Modifier.size(20.dp),
            contentAlignment = Alignment.Center,
        ) {
            MtIcon(
                name = "event_repeat",
                size = 18.dp,
                tint = planned,
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
        ) {
            // The "tnum" feature gives digits equal widths, so amounts align as their values
            // change.
            Text(
                text = buildAnnotatedString {
                    append("Ожидается до конца месяца: ")
                    withStyle(
                        SpanStyle(
                            color = planned,
                            fontWeight = FontWeight.Medium,
                        ),
                    ) {
                        append(withCurrencyGlyphs(formatAmount(ui.total, AmountSign.Plus)))
                    }
                },
                style = MonetaTheme.typography.bodyMedium.copy(
                    fontFeatureSettings = "tnum",
                ),
                color = colors.onSurface,
            )
            Text(
                text = withCurrencyGlyphs(expectedSubline(ui)),
                style = MonetaTheme.typography.bodySmall,
                color = if (isShort) colors.error else colors.onSurfaceVariant,
            )
        }
        MtIcon(
            name = "chevron_right",
            size = 20.dp,
            tint = colors.onSurfaceVariant,
        )
    }
}

/**
 * Первый из [variants], влезающий в ширину строки за вычетом отступов,
 * значков и ширины суммы [available]; если не влезает ни один — последний.
 */
@Composable
internal fun fittingCaption(
    variants: List<String>,
    available: Money,
    rowWidth: Dp,
    chevron: Boolean,
): String {
    // One measurer serves both the amount and every caption variant in this call.
    val measurer = rememberTextMeasurer()
    val captionStyle = MonetaTheme.typography.bodySmall.copy(
        fontFeatureSettings = "tnum",
    )
    val amountStyle = MonetaTheme.amountTypography.medium.copy(
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold,
    )
    val density = LocalDensity.current
    // Width in pixels of the formatted amount, rendered on one line in the row's amount style.
    val availableWidth = measurer.measure(
        text = withCurrencyGlyphs(formatAmount(available, AmountSign.Auto)),
        style = amountStyle,
        softWrap = false,
        maxLines = 1,
    ).size.width
    // Fixed parts are the horizontal padding on both sides, 32dp, two 10dp gaps, and 22dp when a
    // chevron is shown. That gives 2×space4 + 74dp with a chevron and 2×space4 + 52dp without.
    val reserveDp = Spacing.space4 * 2 + 32.dp +
        10.dp + 10.dp + (if (chevron) 22.dp else 0.dp)
    val reservePx = with(density) { reserveDp.toPx() } + availableWidth
    // This can go negative on narrow rows or with long amounts; then no variant fits and the last
    // one is returned.
    val maxWidthPx = with(density) { rowWidth.toPx() } - reservePx
    // Variants are tried in list order, so the list's order sets the preference. The list must not
    // be empty, because last() throws on an empty list.
    return variants.firstOrNull { variant ->
        measurer.measure(
            text = withCurrencyGlyphs(variant),
            style = captionStyle,
            softWrap = false,
            maxLines = 1,
        ).size.width <= maxWidthPx
    } ?: variants.last()
}

@Composable
private fun MonthHeader(
  month: YearMonth,
  onBack: (() -> Unit)?,
  onPrevious: () -> Unit,
  onNext: () -> Unit,
) {
  // The start inset shrinks to space1 when a back button leads the row.
  Row(
    modifier =
      Modifier
        .fillMaxWidth()
        .height(64.dp)
        .padding(start = if (onBack != null) Spacing.space1 else Spacing.space4, end = Spacing.space2),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(Spacing.space1),
  ) {
    if (onBack != null) {
      IconButton(onClick = onBack, content = backIcon)
    }
    Text(
      text = "Бюджет",
      style = MonetaTheme.typography.headlineSmall,
      color = MonetaTheme.colors.onSurface,
      softWrap = false,
      maxLines = 1,
    )
    // The weighted box takes the remaining width and pushes month navigation to the end.
    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.space1)) {
        IconButton(onClick = onPrevious, content = previousMonthIcon)
        // The chip label is the month title from RuDates.
        MonthChip(RuDates.title(month))
        IconButton(onClick = onNext, content = nextMonthIcon)
      }
    }
  }
}

@Composable
fun MonthChip(label: String) {
  val colors = MonetaTheme.colors
  // Clipped before the background, so the container colour follows the small shape.
  Box(
    modifier =
      Modifier
        .height(32.dp)
        .clip(MtShapes.sm)
        .background(colors.secondaryContainer)
        .padding(horizontal = Spacing.space3),
    contentAlignment = Alignment.Center,
  ) {
    Text(
      text = label,
      style = MonetaTheme.typography.labelLarge,
      color = colors.onSecondaryContainer,
      softWrap = false,
      maxLines = 1,
    )
  }
}

/** Шапка списка конвертов: полоса итогов месяца по всем его конвертам. */
@Composable
private fun EnvelopeListHeader(envelopes: List<EnvelopeUi>, main: CurrencyCode, state: BudgetUiState.Ready) {
    // Only isBeforeStart is taken from state; the envelopes and currency are passed separately.
    Totals(envelopes, main, state.isBeforeStart)
}

/**
 * Полоса итогов: «Распределено» — сумма назначений, «Расход» — сумма трат (со
 * знаком минус), «Доступно» — остаток по конвертам. «Доступно» скрыто до
 * начала ведения бюджета.
 */
@Composable
private fun Totals(envelopes: List<EnvelopeUi>, main: CurrencyCode, beforeStart: Boolean) {
    val allocated = envelopes.map { it.allocated.total }.sum(main)
    // Only outflow lines are counted, then negated. Example: lines of −500, +200 and −300 sum to
    // −800, which is shown as 800. The +200 is not netted.
    val spent = envelopes.flatMap { it.activity.lines }
        .map { it.amount }.filter { it.amountMinor < 0L }.sum(main).unaryMinus()
    // Envelopes whose available amount is unknown are left out of the sum.
    val available = envelopes.mapNotNull { it.available?.total }.sum(main)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = Spacing.space4,
                end = Spacing.space4,
                top = Spacing.space3,
                bottom = Spacing.space1,
            ),
    ) {
        TotalRow("Распределено", allocated)
        TotalRow("Расход", spent)
        // Before the start there is no available figure to show, so that row is dropped.
        if (!beforeStart) TotalRow("Доступно", available)
    }
}

@Composable
private fun TotalRow(label: String, amount: Money) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 24.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            style = MonetaTheme.typography.bodyMedium,
            color = MonetaTheme.colors.onSurfaceVariant,
        )
        Text(
            text = formatAmount(amount, AmountSign.Auto).withCurrencyGlyphs(),
            style = MonetaTheme.amountTypography.small.copy(
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp,
            ),
            color = MonetaTheme.colors.onSurface,
            maxLines = 1,
        )
    }
}

/** Плашка про валюты без курса к основной: суммы в них в бюджете не учтены. */
@Composable
private fun WarningsPlate(warnings: List<BudgetWarning>) {
    // Currencies are de-duplicated, but the count uses every warning. Example: warnings in USD,
    // USD and EUR read "USD, EUR" with 3 sums, plural form "суммы не учтены".
    val currencies = warnings.map { it.currency }.distinct()
    InfoPlate(
        text = "Нет курса " + currencies.joinToString(", ") + " к основной валюте — " +
            "${warnings.size} " + ruPlural(
                warnings.size,
                "сумма не учтена",
                "суммы не учтены",
                "сумм не учтено",
            ) +
            " в бюджете. Добавьте курс в разделе валют.",
        icon = "warning",
        inset = 0.dp,
    )
}

// ─── Конверт ──────────────────────────────────────────────────────────────────

/**
 * Главная пометка конверта — одна: перерасход, иначе нехватка на регулярные,
 * иначе ожидаемая сумма. Без известной доступной суммы пометки нет.
 */
internal fun envelopeNote(envelope: EnvelopeUi): EnvelopeNote? {
    // No note at all when the available amount is unknown.
    val avail = envelope.available?.total ?: return null
    val expectedTotal = envelope.expected?.total
    return when {
        // Overspending wins over everything else, whatever is expected.
        avail.amountMinor < 0L -> EnvelopeNote(
            EnvelopeNoteKind.Overspent, "перерасход",
        )
        // The shortfall is expected minus available. Example: 1200 expected and 500 available give
        // "не хватит 700 на регулярные".
        expectedTotal != null && envelope.expectedExceedsAvailable ->
            EnvelopeNote(
                EnvelopeNoteKind.Warning,
                "не хватит " +
                    formatAmount(expectedTotal - avail, AmountSign.None) +
                    " на регулярные",
            )
        // Only a positive expected amount gets the planned note; zero or negative gives none.
        expectedTotal != null && expectedTotal.amountMinor > 0L ->
            EnvelopeNote(
                EnvelopeNoteKind.Planned, "ожидается " + formatAmount(expectedTotal, AmountSign.None),
            )
        else -> null
    }
}

/** Состояние «бюджет ещё не настроен» — предложить старт, когда можно. */
@Composable
private fun NotConfiguredContent(
    configured: BudgetUiState.NotConfigured,
    month: YearMonth,
    onStart: (YearMonth) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(Spacing.space6),
        verticalArrangement = Arrangement.spacedBy(Spacing.space3, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MtIcon("donut_large", size = 40.dp, tint = MonetaTheme.colors.onSurfaceVariant)
        Text("Бюджет ещё не начат", color = MonetaTheme.colors.onSurface, style = MonetaTheme.typography.titleLarge)
        // Without a main currency, no start button is offered, only the instruction to pick one.
        if (configured.missingMainCurrency) {
            Text(
                "Сначала выберите основную валюту в разделе валют: в ней считаются конверты.",
                color = MonetaTheme.colors.onSurfaceVariant,
                style = MonetaTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
        } else {
            Text(
                "«Свободные» на старте — остатки бюджетных счетов. Прошлые месяцы останутся справочно.",
                color = MonetaTheme.colors.onSurfaceVariant,
                style = MonetaTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
            // The budget starts from the month passed in, which BudgetScreen supplies as
            // currentMonth.
            MtButton(
                text = "Начать с ${RuDates.genitive(month)} ${month.year}",
                onClick = { onStart(month) },
                icon = "play_arrow",
            )
        }
    }
}

/** Перерасход категории за прошлый месяц, если он есть. */
fun overspendingOf(state: BudgetUiState.Ready, categoryId: CategoryId): BreakdownLine.OverspendingLine? {
    // Months without a free figure have no breakdown lines, so there is no overspending to find.
    val lines = state.free?.lines ?: return null
    // Only the overspending line for this category dated the month before the shown one, per
    // minusMonth, is returned; the first match wins.
    return lines.filterIsInstance<BreakdownLine.OverspendingLine>()
        .firstOrNull { it.categoryId == categoryId && it.month == state.month.minusMonth() }
}
