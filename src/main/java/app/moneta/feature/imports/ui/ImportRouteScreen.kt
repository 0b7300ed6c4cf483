/*
 * Connects the import view model and the app navigator to the stateless ImportScreen. It collects
 * the view model's step state and token-save flag, keeps the typed token text locally, and bundles
 * callbacks into ImportActions. Those callbacks send user events to view-model methods, or
 * navigate back on close and finish.
 */
package app.moneta.feature.imports.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.rememberNavigationEventState
import app.moneta.core.navigation.Navigator
import app.moneta.feature.imports.ImportUiState
import app.moneta.feature.imports.ImportViewModel
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun ImportRouteScreen(navigator: Navigator) {
    val viewModel: ImportViewModel = koinViewModel()
    val state by viewModel.state.collectAsState()
    // Collected from its own flow, separate from the step state, and passed to ImportScreen beside
    // it.
    val tokenSaveFailed by viewModel.tokenSaveFailed.collectAsState()
    // Held with remember rather than in the view model, so the typed text is lost when this
    // composable leaves composition.
    var tokenText by remember { mutableStateOf("") }
    // Keyed on viewModel and navigator, so one actions instance is reused across recompositions
    // until either changes; onStartWithToken always passes true as the second argument.
    val actions = remember(viewModel, navigator) {
        ImportActions(
            onClose = navigator::navigateBack,
            onBackToToken = viewModel::onDone,
            onStartWithToken = { viewModel.onTokenEntered(it, true) },
            onUseSavedToken = viewModel::onUseSavedToken,
            onForgetToken = viewModel::onForgetToken,
            onToggleRule = viewModel::onToggleRule,
            onSetAllRules = viewModel::onSetAllRules,
            onStartImport = viewModel::onStartImport,
            onRetry = viewModel::onRetry,
            onFinish = navigator::navigateBack,
        )
    }

    // On the rule-selection step, system back returns to the token step; the handler is
    // disabled on every other step.
    val backState = rememberNavigationEventState(currentInfo = NavigationEventInfo.None)
    NavigationBackHandler(
        state = backState,
        isBackEnabled = state is ImportUiState.RuleSelection,
        onBackCompleted = actions.onBackToToken,
    )

    ImportScreen(
        state = state,
        tokenSaveFailed = tokenSaveFailed,
        tokenText = tokenText,
        onTokenTextChange = { tokenText = it },
        actions = actions,
    )
}
