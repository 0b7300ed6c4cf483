package app.moneta.feature.budget.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.feature.budget.state.AllocateUiState
import app.moneta.feature.budget.state.AllocateViewModel
import app.moneta.feature.budget.state.BudgetUiState
import kotlin.uuid.Uuid

/**
 * Declared on BoxScope so the snackbar host can align to the bottom of the enclosing Box.
 */
@Composable
private fun BoxScope.AllocateDialogContent(
    uiState: State<AllocateUiState>,
    featureState: BudgetUiState.Ready,
    allocateModel: AllocateViewModel,
    initialFocus: Uuid,
    onBack: () -> Unit,
    onConfirm: () -> Unit,
    snackbarHostState: SnackbarHostState,
) {
    // Reading the State value here recomposes this content whenever the allocate state changes.
    when (val resolvedState = uiState.value) {
        AllocateUiState.Loading -> Unit
        AllocateUiState.Unavailable -> {
            // Nothing to allocate: leave the dialog right away.
            LaunchedEffect(Unit) {
                // Keyed on Unit, so onBack runs once on entering Unavailable, not on every
                // recomposition.
                onBack()
            }
        }

        is AllocateUiState.Ready -> AllocateScreen(
            state = resolvedState,
            featureState = featureState,
            selectedCategory = allocateModel.focus ?: initialFocus,
            onFocus = allocateModel::focus,
            onAppend = allocateModel::append,
            onKey = allocateModel::key,
            onCancel = onBack,
            onConfirm = onConfirm,
            showKeypad = allocateModel.keypadShown,
        )
    }

    // Outside the when, so snackbars show in every state, including Loading.
    SnackbarHost(hostState = snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter).padding(Spacing.space4))
}
