/*
 * Shows a screen that creates a category when no id is given, or views an existing one, using a
 * view model that Koin builds from that id. The view model's state is collected to draw one of
 * three bodies: nothing while loading, a not-found message, or a scrollable form. Two effects pass
 * the view model's messages to a snackbar and its close events to the back callback. Local state
 * records whether the floating action menu is open and whether the delete dialog is showing. The
 * menu's delete item opens the dialog, which offers deletion or archiving depending on the ready
 * state.
 */
package app.moneta.feature.categories.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.rememberNavigationEventState

import app.moneta.core.designsystem.component.ButtonVariant
import app.moneta.core.designsystem.component.FabMenuItem
import app.moneta.core.designsystem.component.MtButton
import app.moneta.core.designsystem.component.MtFabStack
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.model.category.CategoryId
import app.moneta.feature.categories.state.CategoryEditorState
import app.moneta.feature.categories.state.CategoryEditorViewModel

import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/** Категория: создание или просмотр (отредактировать / удалить / архивировать). */
@Composable
fun CategoryEditorScreen(
    categoryId: CategoryId?,
    onBack: () -> Unit,
) {
    // The id is the first of three injection parameters; this screen always passes null for the
    // other two.
    val vm: CategoryEditorViewModel = koinViewModel {
        parametersOf(categoryId, null, null)
    }
    val state by vm.state.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }

    // Both effects are keyed on vm, so they start once per view model instance. showSnackbar
    // suspends, so queued messages are shown one after another.
    LaunchedEffect(vm) { vm.messages.collect { snackbarHostState.showSnackbar(it) } }
    // Any emission on closed leaves the screen, just like the header's back button.
    LaunchedEffect(vm) { vm.closed.collect { onBack() } }

    // fabOpen is saveable and survives configuration changes; showDialog uses plain remember and
    // resets when the activity is recreated.
    var fabOpen by rememberSaveable { mutableStateOf(false) }
    var showDialog by remember { mutableStateOf(false) }

    // Back presses are caught only while the menu is expanded, and they collapse it; otherwise
    // back falls through to the normal handler.
    NavigationBackHandler(state = rememberNavigationEventState(NavigationEventInfo.None), isBackEnabled = fabOpen) { fabOpen = false }

    val colors = MonetaTheme.colors
    Box(Modifier.fillMaxSize().background(colors.surface)) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ScreenHeader(
                title = if (categoryId == null) "Новая категория" else "Категория",
                onBack = onBack,
            )
            when (val s = state) {
                CategoryEditorState.Loading -> Unit
                CategoryEditorState.NotFound -> Text(
                    "Категория не найдена",
                    color = colors.onSurfaceVariant,
                    modifier = Modifier.padding(Spacing.space4),
                )
                is CategoryEditorState.Ready -> Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(Spacing.space4),
                ) {
                    CategoryFormContent(state = s, viewModel = vm, Modifier, false)
                    // This empty 88 dp box adds space at the bottom, so the last form fields can
                    // scroll clear of the floating buttons.
                    Box(Modifier.padding(bottom = 88.dp))
                }
            }
        }

        // State is copied into a local because a delegated property can't be smart-cast to Ready.
        val s = state
        if (s is CategoryEditorState.Ready) {
            MtFabStack(
                mainText = "Сохранить",
                mainIcon = "check",
                onMain = { vm.save() },
                items = buildList {
                    // The delete item appears only when canOfferDelete is true; otherwise the menu
                    // has no items beyond the main save action.
                    if (s.canOfferDelete) add(
                        FabMenuItem("Удалить категорию", "delete", danger = true) { showDialog = true },
                    )
                },
                expanded = fabOpen,
                onExpandedChange = { fabOpen = it },
            )
        }

        // The snackbar sits at 144 dp when the delete item is present and at 96 dp otherwise,
        // keeping it above the floating stack.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(
                    start = 12.dp,
                    end = 12.dp,
                    bottom = if (s is CategoryEditorState.Ready && s.canOfferDelete) 144.dp
                    else 96.dp,
                ),
        )
    }

    val s = state
    // If state stops being Ready, the dialog disappears but showDialog stays true, so the dialog
    // returns when Ready comes back.
    if (showDialog && s is CategoryEditorState.Ready) {
        // canOfferDelete controls the menu item, while canDelete picks the dialog. The delete item
        // can therefore lead to the archive offer.
        if (s.canDelete) {
            AlertDialog(
                onDismissRequest = { showDialog = false },
                confirmButton = {
                    MtButton("Удалить", onClick = { showDialog = false; vm.delete() }, variant = ButtonVariant.Text, contentColor = colors.error)
                },
                dismissButton = { MtButton("Отмена", onClick = { showDialog = false }, variant = ButtonVariant.Text) },
                title = { Text("Удалить категорию?") },
                text = { Text("Категория будет удалена без возможности восстановления.") },
            )
        } else {
            // Each button clears showDialog before calling the view model, so the dialog closes
            // even if the action fails.
            AlertDialog(
                onDismissRequest = { showDialog = false },
                confirmButton = {
                    MtButton("В архив", onClick = { showDialog = false; vm.archive() }, variant = ButtonVariant.Text)
                },
                dismissButton = { MtButton("Отмена", onClick = { showDialog = false }, variant = ButtonVariant.Text) },
                title = { Text("Удалить нельзя") },
                text = { Text("Категорию можно отправить в архив.") },
            )
        }
    }
}
