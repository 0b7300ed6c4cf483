/*
 * Shows the account editor form, driven by a view model obtained from Koin. The form renders only
 * in the Ready state, and saves go to the model. The model's messages show as snackbars, and its
 * closed signal navigates back.
 */
package app.moneta.feature.accounts.editor

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.moneta.core.navigation.Navigator

import org.koin.compose.viewmodel.koinViewModel

@Composable
fun AccountFormScreen(navigator: Navigator) {
    val model = koinViewModel<AccountEditorViewModel>()
    val state by model.state.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // Both effects are keyed on the model, so collection restarts only for a new model instance;
    // showSnackbar suspends until dismissed, so messages display one at a time.
    LaunchedEffect(model) { model.messages.collect { snackbarHostState.showSnackbar(it) } }
    LaunchedEffect(model) { model.closed.collect { navigator.navigateBack() } }

    Box(Modifier.fillMaxSize()) {
        when (val ui = state) {
            // Loading draws no content, but the snackbar host below is still shown.
            AccountEditorUiState.Loading -> Unit
            is AccountEditorUiState.Ready -> AccountFormContent(
                title = "Новый счёт",
                initial = ui.initial,
                onSave = model::save,
                onBack = navigator::navigateBack,
            )
        }
        // Drawn after the content, so it sits above it within the Box.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(start = 12.dp, end = 12.dp, bottom = 96.dp),
        )
    }
}
