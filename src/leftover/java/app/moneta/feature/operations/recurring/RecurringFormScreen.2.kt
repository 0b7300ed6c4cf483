/*
 * Renders the create/edit form for a recurring rule from the view model's state flow, with all
 * edits sent back to the view model. The route closes the screen when the saved tick becomes
 * non-null and shows each pending message in a snackbar before marking it consumed. It also holds
 * local state for the menu and page, and it intercepts the system back. FormMain picks the header
 * and body for the current state, and it shows a save button only while the keypad is hidden. In
 * edit mode it adds a delete entry that needs confirmation first.
 */
package app.moneta.feature.operations.recurring

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import app.moneta.core.designsystem.component.FabMenuItem
import app.moneta.core.designsystem.component.Keypad
import app.moneta.core.designsystem.component.MtExtendedFab
import app.moneta.core.designsystem.component.MtFabStack
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing

@Composable
fun RecurringFormRoute(isEdit: Boolean, onBack: () -> Unit, model: RecurringFormViewModel = hiltViewModel(),) {
    val state by model.state.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    val saved = state as? RecurringFormUiState.Ready
    // Keyed on the tick, so the effect reruns only when the tick changes. It calls onBack only for
    // a non-null tick, so a first composition with a null tick stays on screen.
    LaunchedEffect(saved?.savedTick) { if (saved?.savedTick != null) onBack() }
    // Keyed on the whole state, so any state change restarts it. showSnackbar suspends until the
    // snackbar is dismissed, so consumeMessage runs only after the message has been shown.
    LaunchedEffect(state) { (state as? RecurringFormUiState.Ready)?.message?.let { snackbar.showSnackbar(it); model.consumeMessage() } }
    // Page selection is local to this route and starts at Main on each new composition of the
    // route.
    val page = remember { mutableStateOf(FormPage.Main) }
    val menuExpanded = remember { mutableStateOf(false) }
    // Only intercepts back while the menu is expanded or the keypad is open; otherwise the system back
    // reaches onBack's caller.
    BackHandler(enabled = isMenuExpanded(menuExpanded) || (state as? RecurringFormUiState.Ready)?.keypadVisible == true) { onBackPressed(model, menuExpanded) }
    // The page callback toggles: opening page X from Main selects X, and opening X again returns
    // to Main.
    FormMain(state, model, snackbar, isMenuExpanded(menuExpanded), { setMenuExpanded(menuExpanded, it) }, onBack, { target -> page.value = if (currentPage(page) == target) FormPage.Main else target },)
}
private fun currentPage(state: MutableState<FormPage>) = state.value
private fun isMenuExpanded(state: MutableState<Boolean>) = state.value
private fun setMenuExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
// Back first collapses the expanded menu, otherwise closes the keypad.
private fun onBackPressed(model: RecurringFormViewModel, state: MutableState<Boolean>) { if (isMenuExpanded(state)) setMenuExpanded(state, false) else model.closeKeypad() }
/**
 * The menu state and page state are owned by the route and passed down, so FormMain only reports
 * changes through callbacks.
 */
@Composable private fun FormMain(state: RecurringFormUiState, model: RecurringFormViewModel, snackbar: SnackbarHostState, menuExpanded: Boolean, onMenuExpanded: (Boolean) -> Unit, onClose: () -> Unit, onOpenPage: (FormPage) -> Unit,) {
    // The delete confirmation flag lives here because only the edit-mode menu sets it.
    val showDeleteDialog = remember { mutableStateOf(false) }
    val colors = MonetaTheme.colors
    // The safe-drawing inset padding keeps the header and the bottom-aligned buttons clear of
    // system bars and cutouts.
    Box(modifier = Modifier.fillMaxSize().background(colors.surface).windowInsetsPadding(WindowInsets.safeDrawing), contentAlignment = Alignment.TopStart) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Loading shows only the default header, and NotFound shows a header with a message.
            // Ready adds the body and, while the keypad is open, a snackbar host followed by the
            // keypad sheet.
            when (val s = state) {
                RecurringFormUiState.Loading -> FormHeader("Новая регулярная", onClose)
                RecurringFormUiState.NotFound -> { FormHeader("Регулярная", onClose); Text("Правило не найдено", modifier = Modifier.padding(Spacing.space4), color = colors.onSurfaceVariant, style = MonetaTheme.typography.bodyLarge,) }
                is RecurringFormUiState.Ready -> { FormHeader(s.title, onClose); FormBody(s, model, onOpenPage, modifier = Modifier.weight(1f)); if (s.keypadVisible) { SnackbarHost(hostState = snackbar); Column(modifier = Modifier.fillMaxWidth().clip(MtShapes.sheet).background(colors.surfaceContainerLow).padding(Spacing.space3)) { Keypad(onKey = model::onKey, onDismiss = model::closeKeypad, onClear = model::clearAmount, action = "Готово",) } } }
            }
        }
        val r = state as? RecurringFormUiState.Ready
        if (r != null) {
            // While the keypad is open, the save controls and this snackbar host are hidden, and
            // messages go to the host placed above the keypad.
            if (!r.keypadVisible) {
                // Edit mode shows the button stack with a destructive delete item that opens the
                // dialog instead of deleting. Create mode shows a single bottom-end save button.
                if (r.isEdit) { MtFabStack(primaryLabel = "Сохранить", primaryIcon = "check", onPrimary = model::save, extraItems = listOf(FabMenuItem("Удалить правило", "delete", danger = true, onClick = { showDeleteDialog.value = true }),), expanded = menuExpanded, onExpandedChange = onMenuExpanded,) } else { MtExtendedFab(label = "Сохранить", onClick = model::save, modifier = Modifier.align(Alignment.BottomEnd).padding(Spacing.space4), icon = "check",) }
                // The bottom padding is 144dp in edit mode and 96dp otherwise, which keeps the
                // snackbar above the taller button stack.
                SnackbarHost(hostState = snackbar, modifier = Modifier.align(Alignment.BottomCenter).padding(start = 12.dp, end = 12.dp, bottom = if (r.isEdit) 144.dp else 96.dp),)
            }
        } else { SnackbarHost(hostState = snackbar, modifier = Modifier.align(Alignment.BottomCenter)) }
        // Each button clears the flag, so the dialog closes on either choice. Only confirming
        // calls delete, and tapping outside only dismisses.
        if (showDeleteDialog.value) { AlertDialog(onDismissRequest = { showDeleteDialog.value = false }, confirmButton = { TextButton(onClick = { showDeleteDialog.value = false; model.delete() }) { Text("Удалить", color = colors.error) } }, dismissButton = { TextButton(onClick = { showDeleteDialog.value = false }) { Text("Отмена") } }, title = { Text("Удалить правило?") }, text = { Text("Будущие операции по нему больше не создаются. Уже проведённые операции удалены не будут.") },) }
    }
}
