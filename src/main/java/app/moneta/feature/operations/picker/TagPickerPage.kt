package app.moneta.feature.operations.picker

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import app.moneta.core.designsystem.component.ChipRow
import app.moneta.core.designsystem.component.MtTagChip
import app.moneta.core.designsystem.component.TextInputField
import app.moneta.core.designsystem.format.ruPlural
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.mapping.tagColorOf
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.model.tag.TagId
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/**
 * Tag picker: the chosen tags on top, then every tag with its operation count, filtered by the
 * search; a name not taken yet can be created and is chosen at once. Each change of the choice
 * is passed to [onChange].
 */
@Composable
internal fun TagPickerPage(
    initial: Set<TagId>,
    onChange: (Set<TagId>) -> Unit,
    onBack: () -> Unit,
) {
    val viewModel = koinViewModel<TagPickerViewModel> { parametersOf(initial) }
    // The view model calls whatever callback is current when the choice changes.
    SideEffect { viewModel.onChange = onChange }
    val state by viewModel.state.collectAsState()
    val snackbar = remember { SnackbarHostState() }

    // showSnackbar suspends until dismissed, so queued messages show one at a time.
    LaunchedEffect(viewModel) {
        viewModel.messages.collect { snackbar.showSnackbar(it) }
    }

    Column(Modifier.fillMaxSize().background(MonetaTheme.colors.surface).windowInsetsPadding(WindowInsets.safeDrawing)) {
        PickerHeader("Метки", onBack, actionText = "Готово", onAction = onBack)
        TextInputField(
            icon = "search",
            value = state.query,
            onValueChange = viewModel::setQuery,
            modifier = Modifier.padding(horizontal = Spacing.space4),
            placeholder = "Найти или создать метку",
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { state.createName?.let(viewModel::submitCreate) }),
        )
        // A tap on a chosen chip takes the tag out of the choice.
        if (state.selected.isNotEmpty()) {
            ChipRow(Modifier.padding(horizontal = Spacing.space4, vertical = Spacing.space2)) {
                state.selected.forEach { tag ->
                    MtTagChip(tag.name, tagColorOf(tag.id.value), onClick = { viewModel.toggle(tag.id.value) })
                }
            }
        }
        LazyColumn(Modifier.weight(1f)) {
            val name = state.createName
            if (name != null) {
                item(key = "create") {
                    PickRow(
                        onClick = { viewModel.submitCreate(name) },
                        leading = { PickIcon("add") },
                        title = "Создать «$name»",
                        subtitle = null,
                    )
                }
            }
            items(state.items, key = { it.id.value.toString() }) { item ->
                val checked = item.id in state.selectedIds
                PickRow(
                    onClick = { viewModel.toggle(item.id.value) },
                    leading = { MtTagChip(item.name, tagColorOf(item.id.value)) },
                    title = null,
                    subtitle = usageText(item.count),
                    trailing = {
                        MtIcon(
                            if (checked) "check_box" else "check_box_outline_blank",
                            tint = if (checked) MonetaTheme.colors.primary else MonetaTheme.colors.onSurfaceVariant,
                        )
                    },
                )
            }
        }
        SnackbarHost(snackbar)
    }
}

/** «5 операций»: the tag's usage count with the Russian word form. */
private fun usageText(count: Int): String = "$count ${ruPlural(count, "операция", "операции", "операций")}"
