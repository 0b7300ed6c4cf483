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
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import app.moneta.core.designsystem.component.CategoryAvatar
import app.moneta.core.designsystem.component.ListHeader
import app.moneta.core.designsystem.component.TextInputField
import app.moneta.core.designsystem.format.RuDates
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.model.operation.OperationKind
import app.moneta.feature.operations.picker.logic.PayeeItem
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/**
 * Payee picker for an operation of [kind]: recent payees, or the search results for the typed
 * name, and «Создать» for a name not taken yet. A pick carries the category the payee's history
 * suggests. With [hasSelection], «Очистить» calls [onClear].
 */
@Composable
internal fun PayeePickerPage(
    kind: OperationKind,
    hasSelection: Boolean,
    onPick: (PayeePick) -> Unit,
    onClear: () -> Unit,
    onBack: () -> Unit,
) {
    // Keyed on the kind, since the suggested categories depend on it.
    val viewModel = koinViewModel<PayeePickerViewModel>(key = "payee-picker-${kind.name}") { parametersOf(kind) }
    val state by viewModel.state.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // showSnackbar suspends until dismissed, so later messages wait their turn.
    LaunchedEffect(viewModel) {
        viewModel.messages.collect { snackbar.showSnackbar(it) }
    }

    Column(Modifier.fillMaxSize().background(MonetaTheme.colors.surface).windowInsetsPadding(WindowInsets.safeDrawing)) {
        PickerHeader(
            "Получатель",
            onBack,
            actionText = if (hasSelection) "Очистить" else null,
            onAction = onClear,
        )
        TextInputField(
            icon = "search",
            value = state.query,
            onValueChange = viewModel::setQuery,
            modifier = Modifier.padding(horizontal = Spacing.space4),
            placeholder = "Найти или создать",
        )
        LazyColumn(Modifier.weight(1f)) {
            val name = state.createName
            if (name != null) {
                item(key = "create") {
                    // When create returns null (a create in flight, or a rejected name), nothing
                    // is picked.
                    PickRow(
                        onClick = { scope.launch { viewModel.create(name)?.let(onPick) } },
                        leading = { PickIcon("add") },
                        title = "Создать «$name»",
                        subtitle = null,
                    )
                }
            }
            if (!state.isSearch && state.items.isNotEmpty()) {
                item(key = "recent") { ListHeader("Недавние") }
            }
            items(state.items, key = { it.id.value.toString() }) { item ->
                PayeeRow(item, state.today) { onPick(viewModel.pickOf(item)) }
            }
        }
        SnackbarHost(snackbar)
    }
}

/** A payee with its suggested category and the date of its last operation. */
@Composable
private fun PayeeRow(item: PayeeItem, today: LocalDate?, onClick: () -> Unit) {
    val visual = item.categoryVisual
    PickRow(
        onClick = onClick,
        leading = {
            if (visual != null) CategoryAvatar(visual.icon, visual.color) else PickIcon("storefront")
        },
        title = item.name,
        // The category name, then the last date; a payee with neither has no subtitle.
        subtitle = listOfNotNull(
            item.category?.name,
            item.last?.let { RuDates.dayMonthShort(it, today) },
        ).joinToString(" · ").ifEmpty { null },
    )
}
