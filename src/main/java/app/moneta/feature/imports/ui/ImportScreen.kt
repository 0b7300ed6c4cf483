/*
 * Renders the whole import flow as one screen, where the current ImportUiState picks the title,
 * back behaviour, body and bottom buttons. ImportScreen makes these choices and hands them to
 * ImportScaffold, which stacks a fixed-height header, a weighted body and the bottom bar inside
 * safe-drawing insets. ImportBottomBar maps the same state to its buttons. Every user action
 * leaves through the ImportActions callbacks, and the caller owns the token text, passing it in
 * through tokenText and onTokenTextChange.
 */
package app.moneta.feature.imports.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.moneta.core.designsystem.component.ButtonVariant
import app.moneta.core.designsystem.component.MtButton
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.feature.imports.ImportUiState
import app.moneta.feature.imports.ui.model.progressModel
import app.moneta.feature.imports.ui.model.selectedLabel
import app.moneta.feature.imports.ui.model.confirmLabel
import app.moneta.feature.imports.ui.model.summaryModel

@Composable
fun ImportScreen(
    state: ImportUiState,
    tokenSaveFailed: Boolean,
    tokenText: String,
    onTokenTextChange: (String) -> Unit,
    actions: ImportActions,
    modifier: Modifier = Modifier,
) {
    // The rule-selection step gets its own title, and every other state shares the import title.
    val title = if (state is ImportUiState.RuleSelection) {
        "Регулярные операции"
    } else {
        "Импорт из Дзен-мани"
    }

    ImportScaffold(
        title = title,
        onBack = when (state) {
            is ImportUiState.TokenInput, is ImportUiState.Failed -> actions.onClose
            is ImportUiState.RuleSelection -> actions.onBackToToken
            // A null onBack hides the back arrow, so the user cannot leave while loading,
            // importing or viewing the summary, which is closed only through its bottom button.
            ImportUiState.Loading, is ImportUiState.Importing, is ImportUiState.Summary -> null
        },
        modifier = modifier,
        bottomBar = { ImportBottomBar(state, tokenText, actions) },
    ) { contentModifier ->
        when (state) {
            is ImportUiState.TokenInput -> TokenContent(state, tokenText, onTokenTextChange, actions, contentModifier)
            // Loading and Importing share one progress body, and progressModel builds its model
            // from whichever of the two states is current.
            ImportUiState.Loading, is ImportUiState.Importing -> ProgressContent(
                progressModel(state),
                contentModifier,
            )
            is ImportUiState.RuleSelection -> RulesContent(state, actions, contentModifier)
            is ImportUiState.Summary -> SummaryContent(
                summaryModel(state.report, state.accountNames, tokenSaveFailed),
                contentModifier,
            )
            is ImportUiState.Failed -> FailedContent(state.reason, contentModifier)
        }
    }
}

@Composable
private fun ImportScaffold(
    title: String,
    onBack: (() -> Unit)?,
    modifier: Modifier,
    bottomBar: @Composable () -> Unit,
    content: @Composable (Modifier) -> Unit,
) {
    // Safe-drawing insets are applied to the whole column, so both the header row and the bottom
    // bar stay clear of system bars and cutouts.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MonetaTheme.colors.surface)
            .windowInsetsPadding(WindowInsets.safeDrawing),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .padding(horizontal = Spacing.space2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (onBack != null) {
                ImportIconButton("arrow_back", "Назад", onBack, tint = MonetaTheme.colors.onSurface)
            }
            Text(
                text = title,
                modifier = Modifier.padding(start = Spacing.space2),
                color = MonetaTheme.colors.onSurface,
                style = MonetaTheme.typography.titleLarge,
            )
        }
        // weight(1f) gives the body all the height left after the 64 dp header and the bottom bar,
        // which keeps the bar pinned to the bottom even when the body is short.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            // The body always receives a fill-size modifier, and ImportScreen passes it on to
            // whichever content composable the state selects.
            content(Modifier.fillMaxSize())
        }
        bottomBar()
    }
}

/**
 * Wraps an MtIcon in a Material IconButton. Tint defaults to onSurfaceVariant, and the scaffold
 * overrides it with onSurface for the back arrow.
 */
@Composable
fun ImportIconButton(
    icon: String,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = MonetaTheme.colors.onSurfaceVariant,
) {
    IconButton(onClick = onClick, modifier = modifier) {
        MtIcon(icon, contentDescription = contentDescription, tint = tint)
    }
}

@Composable
private fun ImportBottomBar(
    state: ImportUiState,
    tokenText: String,
    actions: ImportActions,
) {
    when (state) {
        is ImportUiState.TokenInput -> ButtonRow {
            MtButton("Отмена", actions.onClose, variant = ButtonVariant.Text)
            // The click lambda is remembered with tokenText and actions as keys, so a new one is
            // created only when the typed text or the callbacks change.
            val onStart = remember(tokenText, actions) {
                {
                    // Typed text wins over a saved token: any non-blank text starts the import
                    // with that text, and only blank text falls back to the saved token.
                    if (tokenText.isNotBlank()) {
                        actions.onStartWithToken(tokenText)
                    } else {
                        actions.onUseSavedToken()
                    }
                }
            }
            MtButton(
                text = "Начать импорт",
                onClick = onStart,
                icon = "download",
                enabled = tokenText.isNotBlank() || state.hasSavedToken,
            )
        }
        is ImportUiState.RuleSelection -> Column(modifier = Modifier) {
            HorizontalDivider(color = MonetaTheme.colors.outlineVariant)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(Spacing.space4),
                horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Shows the selected count against the candidate count; for example, 3 of 10
                // chosen passes 3 and 10 to selectedLabel.
                Text(
                    text = selectedLabel(state.selected.size, state.candidates.size),
                    modifier = Modifier.weight(1f),
                    color = MonetaTheme.colors.onSurface,
                    style = MonetaTheme.typography.bodyMedium,
                )
                // The label depends on the selected count, and the button stays enabled even when
                // nothing is selected.
                MtButton(confirmLabel(state.selected.size), actions.onStartImport)
            }
        }
        is ImportUiState.Summary -> ButtonRow {
            MtButton("Готово", actions.onFinish)
        }
        is ImportUiState.Failed -> ButtonRow {
            MtButton("Отмена", actions.onClose, variant = ButtonVariant.Text)
            MtButton("Повторить", actions.onRetry)
        }
        // No bottom bar is drawn while loading or importing, so the weighted body takes the freed
        // height.
        ImportUiState.Loading, is ImportUiState.Importing -> Unit
    }
}

@Composable
private fun ButtonRow(content: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(Spacing.space4),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space2, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        content()
    }
}
