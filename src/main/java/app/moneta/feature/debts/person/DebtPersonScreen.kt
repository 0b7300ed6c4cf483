/*
 * Shows one debt counterparty. It parses the route's payee id, gets a view model for it from Koin,
 * and renders the loading, not-found or content state from that view model's state flow. In
 * content, PersonContent lays out the header, the saldo card, three entry buttons and the history,
 * and the FAB menu and rename dialog are drawn over it in the same Box. User actions go either to
 * the view model (rename, delete) or to the navigator (new debt entry, open an operation).
 * One-shot messages and a close signal come back from the view model as snackbars and a back
 * navigation.
 */
package app.moneta.feature.debts.person

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.rememberNavigationEventState
import app.moneta.core.designsystem.component.AmountKind
import app.moneta.core.designsystem.component.Amount
import app.moneta.core.designsystem.component.ButtonVariant
import app.moneta.core.designsystem.component.MtButton
import app.moneta.core.designsystem.component.TextInputField
import app.moneta.core.designsystem.component.FabMenuItem
import app.moneta.core.designsystem.component.ListHeader
import app.moneta.core.designsystem.component.MtFabMenu
import app.moneta.core.designsystem.component.OperationRow
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.model.operation.OperationId
import app.moneta.core.model.payee.PayeeId
import app.moneta.core.navigation.DebtEntryRoute
import app.moneta.core.navigation.Navigator
import app.moneta.core.navigation.OperationEditorRoute
import app.moneta.feature.debts.ActionButton
import app.moneta.feature.debts.HeaderIconButton
import app.moneta.feature.debts.InfoPlate
import app.moneta.feature.debts.PersonAvatar
import app.moneta.feature.debts.logic.DebtHistoryRowUi
import app.moneta.feature.debts.logic.DebtPersonUi
import kotlin.uuid.Uuid
import kotlinx.coroutines.launch
import org.koin.core.parameter.parametersOf
import org.koin.compose.viewmodel.koinViewModel

const val CARD_HELP: String =
    "Выданный долг — расход из конверта, по умолчанию «Без категории». " +
        "Возврат и взятый долг приходят в «Свободные»."

/**
 * Uuid.parse throws IllegalArgumentException for a string that is not a UUID, so a malformed
 * payeeId fails during composition instead of leading to NotFound.
 */
@Composable
fun DebtPersonScreen(
    navigator: Navigator,
    payeeId: String,
) {
    // Remembered per payeeId, so recomposition does not re-parse, and a different id yields a new
    // PayeeId.
    val parsedId = remember(payeeId) { PayeeId(Uuid.parse(payeeId)) }
    // The view model is stored in the current ViewModelStoreOwner, so parametersOf is applied only
    // when the instance is first created.
    val viewModel: DebtPersonViewModel = koinViewModel { parametersOf(parsedId) }
    // Reads the StateFlow's current value first; each later emission recomposes the when below.
    val state by viewModel.state.collectAsState()
    // rememberSaveable keeps the menu's expanded flag across configuration changes, so after
    // rotation the menu is restored as it was.
    var fabOpened by rememberSaveable { mutableStateOf(false) }
    var renameOpened by rememberSaveable { mutableStateOf(false) }
    // Plain remember: the snackbar queue is not saved, so a message on screen is dropped when the
    // activity is recreated.
    val snackbar = remember { SnackbarHostState() }

    // Keyed on the view model, so the collectors restart only when a different instance is
    // supplied. The two flows are collected in separate child coroutines because showSnackbar
    // suspends until the snackbar is dismissed. A single collector would hold back the close
    // until then.
    LaunchedEffect(viewModel) {
        // The next message is collected only after the current snackbar is dismissed, because
        // showSnackbar suspends until then.
        launch { viewModel.messages.collect { snackbar.showSnackbar(it) } }
        // Every emission pops this screen; the emitted value itself is ignored.
        launch { viewModel.closed.collect { navigator.navigateBack() } }
    }

    // When fabOpened is false the handler is disabled, so back is not intercepted here.
    NavigationBackHandler(
        state = rememberNavigationEventState(NavigationEventInfo.None),
        isBackEnabled = fabOpened, // системная «назад» закрывает FAB-меню
        onBackCompleted = { fabOpened = false },
    )

    // Children later in this Box are drawn on top, which puts the FAB menu and snackbars over the
    // content.
    Box(
        modifier = Modifier.fillMaxSize().background(MonetaTheme.colors.surface),
    ) {
        // Binding state to a local val makes the smart cast to Content possible, since a delegated
        // property cannot be smart-cast.
        when (val current = state) {
            // Loading draws nothing but the surface background and the snackbar host.
            DebtPersonUiState.Loading -> Unit
            // This branch has no FAB menu, so rename and delete are not offered for a missing
            // person.
            DebtPersonUiState.NotFound ->
                Row(
                    modifier = Modifier.fillMaxWidth().height(64.dp).padding(start = Spacing.space1),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    HeaderIconButton("arrow_back", "Назад") { navigator.navigateBack() }
                    Text("Человек не найден", color = MonetaTheme.colors.onSurface, style = MonetaTheme.typography.titleLarge)
                }
            is DebtPersonUiState.Content -> {
                val ui = current.person
                PersonContent(
                    ui = ui,
                    onBack = { navigator.navigateBack() },
                    onEntry = { navigator.navigateTo(DebtEntryRoute(ui.payeeId.value.toString(), it)) },
                    onOpenOperation = { navigator.navigateTo(OperationEditorRoute(it.value.toString())) },
                )
                // The menu is composed only in Content. It shares fabOpened with the back handler.
                // "New operation" uses ui.defaultKind, not one of the fixed button kinds.
                MtFabMenu(
                    expanded = fabOpened,
                    onExpandedChange = { fabOpened = it },
                    items =
                        listOf(
                            FabMenuItem("Новая операция", "add") { navigator.navigateTo(DebtEntryRoute(ui.payeeId.value.toString(), ui.defaultKind)) },
                            FabMenuItem("Переименовать", "edit") { renameOpened = true },
                            FabMenuItem("Удалить", "delete", danger = true) { viewModel.delete() },
                        ),
                )
                // The dialog sits inside the Content branch: if state leaves Content, the dialog
                // vanishes while renameOpened stays true, and it reappears when Content returns.
                if (renameOpened) {
                    // Confirm calls rename and closes in the same click; the dialog does not wait
                    // for any result from the view model.
                    RenameDialog(
                        current = ui.name,
                        onConfirm = {
                            viewModel.rename(it)
                            renameOpened = false
                        },
                        onDismiss = { renameOpened = false },
                    )
                }
            }
        }
        // Placed outside the when, so messages appear in every state. The 96dp bottom padding
        // keeps snackbars above the FAB area.
        SnackbarHost(
            hostState = snackbar,
            modifier = Modifier.align(Alignment.BottomCenter).padding(start = 12.dp, end = 12.dp, bottom = 96.dp),
        )
    }
}

// ── layout ───────────────────────────────────────────────────────────────

@Composable
private fun PersonContent(
    ui: DebtPersonUi,
    onBack: () -> Unit,
    onEntry: (String) -> Unit,
    onOpenOperation: (OperationId) -> Unit,
) {
    val colors = MonetaTheme.colors
    // The header row stays fixed, and the LazyColumn takes the remaining height through
    // weight(1f), so only the body scrolls.
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().height(64.dp).padding(start = Spacing.space1, end = Spacing.space4),
            horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HeaderIconButton("arrow_back", "Назад", onBack)
            PersonAvatar(ui.initial, ui.color, size = 32.dp)
            // weight(1f) gives the name all the width left after the back button and avatar.
            // maxLines = 1 cuts long names to one line.
            Text(
                text = ui.name,
                modifier = Modifier.weight(1f),
                color = colors.onSurface,
                maxLines = 1,
                style = MonetaTheme.typography.titleLarge,
            )
        }
        LazyColumn(modifier = Modifier.weight(1f)) {
            // The saldo card and the buttons form a single lazy item, so they scroll away together
            // with the history.
            item {
                Column(modifier = Modifier.padding(horizontal = Spacing.space4), verticalArrangement = Arrangement.spacedBy(Spacing.space3)) {
                    SaldoCard(ui)
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Spacing.space2), verticalAlignment = Alignment.Top) {
                        // GIVE and TAKE are fixed kind codes, while the third button takes both
                        // its label and its kind from ui. Each button has weight(1f), so the three
                        // share the width equally.
                        ActionButton("Дал", "call_made", { onEntry("GIVE") }, Modifier.weight(1f))
                        ActionButton("Взял", "call_received", { onEntry("TAKE") }, Modifier.weight(1f))
                        ActionButton(ui.returnLabel, "undo", { onEntry(ui.returnKind) }, Modifier.weight(1f))
                    }
                }
            }
            // The header and rows are emitted only when history is non-empty, so a person without
            // operations shows no empty history header.
            if (ui.history.isNotEmpty()) {
                item { HistoryHeader() }
                // Keys keep row identity stable when history changes. LazyColumn throws on a
                // repeated key, so each operation id must appear at most once.
                items(ui.history, key = { it.operationId.value.toString() }) { row ->
                    HistoryRow(row) { onOpenOperation(row.operationId) }
                }
            }
            // The footer and bottom spacer are always appended, even when there is no history.
            item { Footer() }
            item { Spacer() }
        }
    }
}

/** Заголовок истории: слева «История», справа подпись колонки «сальдо». */
@Composable
private fun HistoryHeader() {
    ListHeader(title = "История", trailing = "сальдо")
}

/** Строка истории: операция с суммой и сальдо после неё; нажатие открывает эту операцию. */
@Composable
private fun HistoryRow(ui: DebtHistoryRowUi, onClick: () -> Unit) {
    // The balance after the operation goes into the secondary amount slot, labelled by the prefix.
    OperationRow(
        title = ui.title,
        subtitle = ui.subtitle,
        avatar = ui.avatar,
        amount = ui.amount,
        amountKind = ui.amountKind,
        onClick = onClick,
        secondaryAmount = ui.saldoAfter,
        secondaryPrefix = "сальдо",
    )
}

/** Пояснение внизу карточки: как долги попадают в бюджет. */
@Composable
private fun Footer() {
    // The plate pads itself because it is its own lazy item, outside the padded Column that holds
    // the card and buttons.
    InfoPlate(
        text = CARD_HELP,
        modifier = Modifier.padding(horizontal = Spacing.space4, vertical = Spacing.space4),
    )
}

/** Нижний отступ, чтобы FAB-меню не перекрывало конец списка. */
@Composable
private fun Spacer() {
    // Fully qualified on purpose: this file's private Spacer shadows the layout Spacer, and an
    // unqualified call here would call itself forever.
    androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(88.dp))
}

/**
 * ui.settled picks one of two layouts: a settled view with a literal zero and an optional note, or
 * one block per entry in ui.balances. If the card is not settled and balances is empty, it shows
 * only its background and padding.
 */
@Composable
private fun SaldoCard(ui: DebtPersonUi) {
    val colors = MonetaTheme.colors
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(MtShapes.lg)
                .background(colors.primaryContainer)
                .padding(Spacing.space4),
        verticalArrangement = Arrangement.spacedBy(Spacing.space3),
    ) {
        if (ui.settled) {
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.space2), verticalAlignment = Alignment.CenterVertically) {
                MtIcon("done_all", tint = colors.onPrimaryContainer)
                Text(ui.settledTitle, color = colors.onPrimaryContainer, style = MonetaTheme.typography.labelMedium)
            }
            // A plain text "0" rather than Amount, so it skips the Balance formatting used in the
            // other branch.
            Text("0", color = colors.onPrimaryContainer, style = MonetaTheme.amountTypography.large)
            ui.settledNote?.let {
                Text(it, color = colors.onPrimaryContainer, style = MonetaTheme.typography.bodySmall)
            }
        } else {
            // Several balances stack with space3 between them, from the outer Column's
            // arrangement.
            ui.balances.forEach { row ->
                Column(verticalArrangement = Arrangement.spacedBy(Spacing.space1)) {
                    Text(row.title, color = colors.onPrimaryContainer, style = MonetaTheme.typography.labelMedium)
                    Amount(row.amount, AmountKind.Balance, style = MonetaTheme.amountTypography.large, color = colors.onPrimaryContainer)
                    row.details?.let {
                        Text(it, color = colors.onPrimaryContainer, style = MonetaTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

/**
 * Save is disabled while the draft is blank, so onConfirm never gets an empty or whitespace-only
 * name; the text is passed without trimming.
 */
@Composable
private fun RenameDialog(
    current: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Unkeyed remember: the draft is seeded once from current, so a later change to current does
    // not reset it, and the typed text is lost on recreation while the dialog reopens.
    var draft by remember { mutableStateOf(current) }
    // A tap outside or back calls onDismiss; the draft goes away when the dialog leaves
    // composition.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Переименовать") },
        text = { TextInputField("person", draft, { draft = it }, placeholder = "Имя") },
        confirmButton = {
            MtButton("Сохранить", enabled = draft.isNotBlank(), variant = ButtonVariant.Text, onClick = { onConfirm(draft) })
        },
        dismissButton = { MtButton("Отмена", variant = ButtonVariant.Text, onClick = onDismiss) },
    )
}
