package app.moneta.feature.budget.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.moneta.core.designsystem.component.DialogSystemBars
import app.moneta.core.designsystem.component.MtFullScreenDialog
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.money.CurrencyMinorUnits
import app.moneta.core.model.money.Money
import app.moneta.feature.budget.state.AllocateEditor
import app.moneta.feature.budget.state.AllocateViewModel
import app.moneta.feature.budget.state.BudgetUiState
import app.moneta.feature.budget.state.BudgetViewModel
import app.moneta.feature.budget.state.EnvelopeUi
import kotlinx.datetime.YearMonth

private fun MutableState<BudgetSheet?>.setBudgetSheet(sheet: BudgetSheet?) {
    this.value = sheet
}

private fun MutableState<EnvelopeEdit?>.setEnvelopeEdit(edit: EnvelopeEdit?) {
    this.value = edit
}

private fun MutableState<Boolean>.setSaving(saving: Boolean) {
    this.value = saving
}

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
    // onSaved, which also closes the editor.
    if (saving.value) return
    saving.setSaving(true)
    setAllocated(categoryId, amount, onSaved = { edit.closeEdit(saving) })
}

// Opens the inline editor for an envelope; falls back to the envelope sheet when it is not listed.
private fun MutableState<EnvelopeEdit?>.openEdit(
    ui: BudgetUiState.Ready?,
    sheet: MutableState<BudgetSheet?>,
    categoryId: CategoryId,
    seed: Money? = null,
) {
    // Does nothing until the state is ready and has a month.
    if (ui == null) return
    val month = ui.month ?: return
    val envelope = ui.envelopes.find { it.categoryId == categoryId }
    if (envelope == null) {
        sheet.setBudgetSheet(BudgetSheet.Envelope(categoryId))
        return
    }
    // An explicit seed wins over the envelope's current total. Minor units follow the seed's own
    // currency.
    val initial = seed ?: envelope.allocated.total
    setEnvelopeEdit(
        EnvelopeEdit(
            categoryId = categoryId,
            month = month,
            money =
                AllocateEditor.seed(
                    initial,
                    CurrencyMinorUnits.of(initial.currency),
                ),
        ),
    )
}

@Composable
private fun ColumnScope.envelopeSheetContent(
    edit: EnvelopeEdit,
    envelope: EnvelopeUi,
    ready: BudgetUiState.Ready,
    overall: Money,
    overallByCategory: State<Map<CategoryId, Money>>,
    model: BudgetViewModel,
    editState: MutableState<EnvelopeEdit?>,
    openScreen: MutableState<BudgetSheet?>,
    saving: MutableState<Boolean>,
) {
    DialogSystemBars()
    val byCategory = overallByCategory.value
    // Null when the category has no entry in the overall map.
    val guard = byCategory[edit.categoryId]
    EnvelopeEditSheet(
        envelope = envelope,
        month = ready.month,
        overall = overall,
        allocatedGuard = guard,
        state = edit,
        onMoneyChange = { editState.setEnvelopeEdit(it) },
        onOpenScreen = {
            openScreen.setBudgetSheet(BudgetSheet.Envelope(edit.categoryId))
        },
        onSave = { model.save(saving, editState, edit.categoryId, it) },
    )
}

private fun openScreenPickedMoney(
    ui: BudgetUiState.Ready,
    openScreen: MutableState<BudgetSheet?>,
    editState: MutableState<EnvelopeEdit?>,
    beforePick: BudgetSheet.Envelope,
    picked: Money?,
) {
    // Closes the sheet first, so openEdit can set the envelope sheet again when the category is
    // not listed.
    openScreen.setBudgetSheet(null)
    if (picked == null) {
        val kept = editState.value
        // With no picked amount, an editor already open for this category keeps its in-progress
        // value. Any other editor is replaced by one seeded from the current allocation.
        val stableEdit = kept?.categoryId == beforePick.categoryId
        if (!stableEdit) editState.openEdit(ui, openScreen, beforePick.categoryId, picked)
    } else {
        // A picked amount always reopens the editor seeded with it, replacing any in-progress
        // value.
        editState.openEdit(ui, openScreen, beforePick.categoryId, picked)
    }
}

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
    // Clears the pin before dismissing, whether the dialog is closed from outside or by its
    // content.
    val closeDialog = {
        model.pin(null)
        onDismiss()
    }
    val state by model.state.collectAsStateWithLifecycle()
    // Keyed on the model, so collection restarts when a different month's model is returned.
    LaunchedEffect(model) {
        model.errors.collect { error ->
            snackbarHostState.showSnackbar(error.message ?: "")
        }
    }
    MtFullScreenDialog(
        onDismissRequest = closeDialog,
    ) {
        allocateDialogContent(
            model = model,
            focusCategoryId = focusCategoryId,
            ready = ui,
            onDismiss = closeDialog,
            onCreateCategory = onCreateCategory,
            snackbarHostState = snackbarHostState,
            state = state,
        )
    }
}
