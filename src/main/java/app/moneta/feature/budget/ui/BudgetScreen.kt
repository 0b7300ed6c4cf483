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
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Sheet, edit and allocation month are kept across recreation.
    var sheet by rememberSaveable(stateSaver = budgetSheetStateSaver) { mutableStateOf(initialSheet) }
    var edit by rememberSaveable(stateSaver = envelopeEditStateSaver) { mutableStateOf(initialEdit) }
    var allocateMonth by rememberSaveable(stateSaver = allocateMonthStateSaver) {
        mutableStateOf(initialAllocate)
    }
    // True while an edit command is in flight.
    var saving by remember { mutableStateOf(false) }

    fun closeEdit() {
        edit = null
        saving = false
    }

    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on the view model, so collection restarts if a different one is passed.
    LaunchedEffect(viewModel) {
        viewModel.errors.collect { error ->
            saving = false
            snackbarHostState.showSnackbar(error.catalogKey)
        }
    }
    val listState = rememberLazyListState()

    val ready = state as? BudgetUiState.Ready

    // Opens the envelope editor on the shown month, optionally with an amount.
    fun openEdit(categoryId: CategoryId, amount: Money? = null) {
        // Does nothing unless a month is shown, because the edit is tied to that month.
        val displayed = ready ?: return
        // Any open sheet is closed first, so the breakdown and the editor are never stacked when
        // the breakdown hands off its amount.
        sheet = null
        edit = EnvelopeEdit(categoryId = categoryId, month = displayed.month, amount = amount)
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
                    onSetFree = { sheet = BudgetSheet.Free },
                    onSetExpected = { sheet = BudgetSheet.Expected },
                    onEdit = { categoryId ->
                        // Editable months with a free figure open the editor; otherwise the
                        // envelope breakdown is shown.
                        if (current.canEdit && current.free != null) {
                            openEdit(categoryId)
                        } else {
                            // A null amount means the breakdown offers no preset amount of its
                            // own.
                            sheet = BudgetSheet.Envelope(categoryId, null)
                        }
                    },
                    onAllocate = { allocateMonth = current.month },
                    onNewCategory = onNewCategory,
                )
        }

        // The envelope being edited, looked up in the shown month.
        val editing = edit
        // Null when the edited category is not among the shown month's envelopes.
        val ui: EnvelopeUi? =
            editing?.let { current -> ready?.envelopes?.find { it.categoryId == current.categoryId } }
        val total: Money? = ready?.free?.total
        // The editor opens only when its month is the one shown, the category still has an
        // envelope there and a free total exists. If any check fails, the edit stays saved but
        // hidden until it can show or the month effect clears it.
        if (ready != null && editing != null && editing.month == ready.month && ui != null && total != null) {
            // Collected only while the editor is on screen.
            val lastMonthSpent by viewModel.lastMonthSpent.collectAsStateWithLifecycle()
            val editSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
            ModalBottomSheet(
                onDismissRequest = ::closeEdit,
                sheetState = editSheetState,
                shape = MtShapes.sheet,
                containerColor = MonetaTheme.colors.surfaceContainerLow,
                scrimColor = MonetaTheme.colors.scrim,
                dragHandle = null,
            ) {
                // Save closes the editor only on success; a failure keeps it open and re-enables
                // it. The all-months change sends the amount the edit was opened with, and on
                // success it annotates with the note the edit holds at that moment. Discard closes
                // the editor whatever the outcome.
                EnvelopeEditContent(
                    envelope = ui,
                    ready = ready,
                    total = total,
                    edit = editing,
                    onSave = { amount, note ->
                        saving = true
                        viewModel.allocate(
                            month = ready.month,
                            allocations = listOf(ui.categoryId to amount),
                            note = note,
                        ) { if (it) edit = null else saving = false }
                    },
                    onLowerForAllMonths = {
                        saving = true
                        viewModel.adjustRecurrence(
                            month = ready.month,
                            categoryId = ui.categoryId,
                            amount = editing.amount,
                            onApplied = { edit?.note?.let(viewModel::annotate) },
                            onFinished = { applied -> if (applied) edit = null; saving = false },
                        )
                    },
                    onLastMonth = viewModel::lastMonthFor,
                    lastMonthSpent = lastMonthSpent,
                    saving = saving,
                    onDiscard = { saving = true; viewModel.discard(ready.month, ui.categoryId) { edit = null; saving = false } },
                )
            }
        }

        // Read once into a local, so the when below works on a stable value.
        val openSheet = sheet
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
                when (openSheet) {
                    BudgetSheet.Free -> FreeSheet(ready)
                    BudgetSheet.Expected -> ExpectedSheet(ready, onOpenOperation, onPostRecurring)
                    is BudgetSheet.Envelope ->
                        EnvelopeSheet(
                            ready,
                            openSheet.categoryId,
                            { amount -> openEdit(openSheet.categoryId, amount) },
                            onPostRecurring,
                        )
                }
            }
        }

        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter).padding(Spacing.space4),
        )
    }

    // The expected sheet closes once the shown month has nothing expected.
    LaunchedEffect(ready?.expected == null, sheet) {
        // While loading or not configured, neither effect touches the saved sheet, edit or
        // allocation month, so they survive until a Ready state can check them.
        val displayed = ready ?: return@LaunchedEffect
        if (displayed.expected == null && sheet == BudgetSheet.Expected) sheet = null
    }
    // Allocation and edits left on a month that is no longer shown are closed.
    LaunchedEffect(ready?.month, allocateMonth, edit?.month) {
        val displayed = ready ?: return@LaunchedEffect
        // An initial allocation month other than the first Ready month is dropped here, so the
        // dialog never opens on a month that isn't shown.
        if (allocateMonth != null && allocateMonth != displayed.month) allocateMonth = null
        // closeEdit also clears saving, so a command still in flight for a month no longer shown
        // can't leave the next editor disabled.
        if (edit != null && edit?.month != displayed.month) closeEdit()
    }

    // The dialog follows the shown month: navigating away sets allocateMonth to null through the
    // effect above.
    if (ready != null && allocateMonth == ready.month) {
        AllocateDialog(
            state = ready,
            allocateViewModel = allocateViewModel,
            initialFocus = initialAllocateFocus,
            snackbarHostState = snackbarHostState,
            onDismiss = { allocateMonth = null },
            onNewCategory = onNewCategory,
        )
    }
}
