package app.moneta.feature.operations.recurring

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.rememberNavigationEventState
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.operation.OperationKind
import app.moneta.core.navigation.CategoriesRoute
import app.moneta.core.navigation.Navigator
import app.moneta.core.navigation.RecurringFormRoute
import app.moneta.feature.operations.entry.logic.CategoryMode
import app.moneta.feature.operations.picker.CategoryAllPage
import app.moneta.feature.operations.picker.CategoryPickMode
import app.moneta.feature.operations.picker.PayeePickerPage
import kotlinx.coroutines.launch
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

@Composable
fun RecurringFormRoute(navigator: Navigator, route: RecurringFormRoute, menuInitiallyExpanded: Boolean = false) {
    val viewModel: RecurringFormViewModel = koinViewModel { parametersOf(route) }
    val uiState by viewModel.state.collectAsState()
    // rememberSaveable keeps the open page and keypad flag across configuration changes.
    var page by rememberSaveable { mutableStateOf(FormPage.Main) }
    var keypadOpen by rememberSaveable { mutableStateOf(menuInitiallyExpanded) }
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on the view model, so both collectors restart only when that instance changes. Each
    // collect never returns, so each needs its own launch to run side by side.
    LaunchedEffect(viewModel) {
        // showSnackbar suspends until the snackbar is dismissed, so events are shown one at a
        // time.
        launch { viewModel.snackbarEvents.collect { snackbarHostState.showSnackbar(it) } }
        launch {
            viewModel.navigationEvents.collect { event ->
                when (event) {
                    is NavigationEvent.Back -> navigator.navigateBack()
                    is NavigationEvent.OpenCategories -> navigator.navigateTo(CategoriesRoute)
                    is NavigationEvent.To -> navigator.navigateTo(event.route)
                }
            }
        }
    }

    // A picker page goes back to the main form instead of leaving the screen.
    NavigationBackHandler(
        state = rememberNavigationEventState(NavigationEventInfo.None),
        isBackEnabled = page != FormPage.Main,
        onBackCompleted = { page = FormPage.Main },
    )
    // Null until the state is Ready, so picker pages and the second back handler stay inactive
    // while loading, and the form is shown even if page names a picker.
    val ready = uiState as? RecurringFormUiState.Ready
    // On the main form, back first closes the keypad or menu.
    NavigationBackHandler(
        state = rememberNavigationEventState(NavigationEventInfo.None),
        isBackEnabled = page == FormPage.Main && ready != null && (ready.keypadVisible || keypadOpen),
        onBackCompleted = {
            viewModel.onEvent(RecurringFormEvent.KeypadDone)
            keypadOpen = false
        },
    )

    // Branch order matters: a picker page is used only when both its page and Ready state match,
    // otherwise FormMain.
    when {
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
        page == FormPage.Payee && ready != null -> PayeePickerPage(
            kind = OperationKind.EXPENSE,
            hasSelection = ready.form.payeeId != null,
            onPick = { pick -> viewModel.applyPayee(pick); page = FormPage.Main },
            onClear = { viewModel.clearPayee(); page = FormPage.Main },
            onBack = { page = FormPage.Main },
        )
        else -> FormMain(
            uiState = uiState,
            viewModel = viewModel,
            snackbarHostState = snackbarHostState,
            keypadOpen = keypadOpen,
            onKeypadOpen = { keypadOpen = it },
            onBack = navigator::navigateBack,
            onPageChange = { page = it },
        )
    }
}
