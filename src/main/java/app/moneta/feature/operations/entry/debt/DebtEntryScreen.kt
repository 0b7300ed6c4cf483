/*
 * Renders the debt entry form and connects it to a DebtEntryViewModel that Koin creates with the
 * target as a parameter. DebtEntryHost turns route strings into that target. DebtEntryScreen
 * collects the view model's state, messages and close events, and switches between the main form
 * and a full category list. It also owns the two Back handlers. When state is Ready,
 * DebtEntryContent draws the form fields, then either the bottom save row or the keypad, plus the
 * date and new-person dialogs, and forwards every user action to a view model method.
 */
package app.moneta.feature.operations.entry.debt

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.rememberNavigationEventState
import app.moneta.core.designsystem.component.ButtonVariant
import app.moneta.core.designsystem.component.MtButton
import app.moneta.core.designsystem.component.MtFilterChip
import app.moneta.core.designsystem.component.MtSegmentedButton
import app.moneta.core.designsystem.component.PlannedBadge
import app.moneta.core.designsystem.component.RuDatePickerDialog
import app.moneta.core.designsystem.component.SwitchRow
import app.moneta.core.designsystem.component.AmountField
import app.moneta.core.designsystem.component.CategoryPicker
import app.moneta.core.designsystem.component.Keypad
import app.moneta.core.designsystem.component.TextInputField
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.payee.PayeeId
import app.moneta.core.navigation.CategoriesRoute
import app.moneta.core.navigation.Navigator
import app.moneta.feature.operations.entry.EntryBottomRow
import app.moneta.feature.operations.entry.EntryHeader
import app.moneta.feature.operations.entry.EntryMessage
import app.moneta.feature.operations.entry.AccountChips
import app.moneta.feature.operations.picker.CategoryPickMode
import app.moneta.feature.operations.picker.CategoryAllPage
import kotlin.uuid.Uuid
import kotlinx.coroutines.launch
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

private const val ALL_LABEL = "Все…"
/**
 * Used for the header title, the save button label and the keypad done description whenever
 * ready.post is non-null, so all three show the same text in posting mode.
 */
private const val POST_TEXT = "Провести"

/** Resolves route arguments into a [DebtEntryTarget]. */
@Composable
fun DebtEntryHost(navigator: Navigator, payeeId: String?, kind: String?) {
    // Keyed on the route arguments, so the target is rebuilt only when they change. A malformed
    // payeeId makes Uuid.parse throw. A null or unknown kind gives a null target kind, since the
    // name must match an entry exactly.
    val target =
        remember(payeeId, kind) {
            DebtEntryTarget.New(
                payeeId = payeeId?.let { PayeeId(Uuid.parse(it)) },
                kind = kind?.let { raw -> DebtEntryKind.entries.firstOrNull { it.name == raw } },
            )
        }
    DebtEntryScreen(navigator = navigator, target = target)
}

/**
 * Passes the target into the Koin view model factory, observes state, and keeps the current page
 * locally. The view model owns all form data, while this function decides only which page and
 * which state branch to draw.
 */
@Composable
fun DebtEntryScreen(navigator: Navigator, target: DebtEntryTarget) {
    val viewModel = koinViewModel<DebtEntryViewModel> { parametersOf(target) }
    val state by viewModel.state.collectAsState()
    // Kept with rememberSaveable, so the open page is restored along with the saved UI state and
    // is not reset to Main.
    var page by rememberSaveable { mutableStateOf(DebtPage.Main) }
    // Shared with DebtEntryContent, so view model messages appear in whichever SnackbarHost is
    // composed at the moment.
    val snackbarState = remember { SnackbarHostState() }

    // Keyed on the view model, so the collectors start once per instance. Each collect runs in its
    // own child launch because a collect never returns while its flow is active. Run in sequence,
    // the close listener would never start. showSnackbar suspends until the snackbar is dismissed,
    // so later messages wait their turn.
    LaunchedEffect(viewModel) {
        launch { viewModel.messages.collect { snackbarState.showSnackbar(it) } }
        launch { viewModel.closed.collect { navigator.navigateBack() } }
    }

    // Подстраница категорий: одинарный Back возвращает на Main (не закрывает сцену).
    NavigationBackHandler(
        state = rememberNavigationEventState(NavigationEventInfo.None),
        isBackEnabled = page != DebtPage.Main,
        onBackCompleted = { page = DebtPage.Main },
    )
    // Back на основной странице при открытом keypad прячет его, оставаясь в форме.
    val ready = state as? DebtEntryUiState.Ready
    // The page conditions of the two handlers exclude each other, so at most one is enabled at a
    // time. This one also requires ready.isEdit, so for a new entry with the keypad open, Back is
    // not intercepted here.
    NavigationBackHandler(
        state = rememberNavigationEventState(NavigationEventInfo.None),
        isBackEnabled = page == DebtPage.Main && ready != null && ready.keypadVisible && ready.isEdit,
        onBackCompleted = viewModel::closeKeypad,
    )

    // If page is Categories but state is not Ready, the list is skipped and the main column is
    // drawn. page stays Categories, so the first Back handler is still enabled and Back resets it
    // to Main.
    if (page == DebtPage.Categories && ready != null) {
        // A pick passes the category id to selectCategory and returns to Main. onManage navigates
        // away without resetting page, so the list is still open when the user comes back.
        CategoryAllPage(
            mode = CategoryPickMode.TransferOptional,
            selectedId = ready.envelope?.selectedId,
            onPick = {
                viewModel.selectCategory(it)
                page = DebtPage.Main
            },
            onBack = { page = DebtPage.Main },
            onManage = { navigator.navigateTo(CategoriesRoute) },
        )
        // The early return keeps the form column from being composed under the full category list.
        return
    }

    // safeDrawing padding keeps the content clear of system bars, cutouts and the on-screen
    // keyboard.
    Column(
        modifier = Modifier.fillMaxSize().background(MonetaTheme.colors.surface).windowInsetsPadding(WindowInsets.safeDrawing),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // state is a delegated property and cannot be smart-cast, so it is copied into current for
        // the Ready branch.
        when (val current = state) {
            DebtEntryUiState.Loading -> EntryHeader("Долг", onClose = { navigator.navigateBack() })
            DebtEntryUiState.NotFound -> {
                EntryHeader("Долг", onClose = { navigator.navigateBack() })
                EntryMessage("Операция не найдена")
            }

            is DebtEntryUiState.Ready -> DebtEntryContent(
                current,
                viewModel,
                snackbarState,
                navigator,
            ) { page = DebtPage.Categories }
        }
        // The Ready branch places its own SnackbarHost inside DebtEntryContent. This host covers
        // only Loading and NotFound, so only one host exists at a time.
        if (state !is DebtEntryUiState.Ready) {
            SnackbarHost(snackbarState)
        }
    }
}

/**
 * The ColumnScope receiver allows weight(1f) on the scrolling column, which pins the bottom row or
 * keypad to the bottom of the screen. The dialog flags use plain remember, so open dialogs are not
 * restored after the state is lost.
 */
@Composable
private fun ColumnScope.DebtEntryContent(
    ready: DebtEntryUiState.Ready,
    model: DebtEntryViewModel,
    snackbar: SnackbarHostState,
    navigator: Navigator,
    onAllCategories: () -> Unit,
) {
    var showDatePicker by remember { mutableStateOf(false) }
    var showNewPerson by remember { mutableStateOf(false) }

    EntryHeader(
        title = ready.post?.let { POST_TEXT } ?: "Долг",
        onClose = { navigator.navigateBack() },
        dateChip = ready.dateChip,
        onDateClick = { showDatePicker = true },
    )

    Column(
        modifier = Modifier
            .weight(1f)
            .verticalScroll(rememberScrollState())
            .padding(start = Spacing.space4, top = 0.dp, end = Spacing.space4, bottom = Spacing.space4),
        verticalArrangement = Arrangement.spacedBy(Spacing.space3),
    ) {
        // With no post, the user chooses a segment. In posting mode the segment is fixed, and a
        // badge with the plan text is shown in its place.
        if (ready.post == null) {
            MtSegmentedButton(
                options = ready.segments,
                selectedIndex = ready.segmentIndex,
                onSelect = model::setSegment,
            )
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PlannedBadge(text = "Долг")
                Text(
                    text = ready.post.planText,
                    color = MonetaTheme.colors.onSurfaceVariant,
                    style = MonetaTheme.typography.bodySmall,
                )
            }
        }

        LazyRow(horizontalArrangement = Arrangement.spacedBy(Spacing.space2)) {
            // Keys come from person ids, so ids in ready.people must be unique because LazyRow
            // rejects duplicate keys. The fixed key "new" does not have the form of a UUID string,
            // so it cannot clash with them.
            items(ready.people, key = { it.id.value.toString() }) { person ->
                MtFilterChip(
                    text = person.name,
                    selected = person.selected,
                    onClick = { model.selectPerson(person.id) },
                )
            }
            // Offered only outside posting mode. Once a name is entered, the chip shows that name
            // as selected, and tapping it opens the dialog again.
            if (ready.post == null) {
                item(key = "new") {
                    MtFilterChip(
                        text = ready.newPerson ?: "Новый",
                        selected = ready.newPerson != null,
                        onClick = { showNewPerson = true },
                        icon = "person_add",
                    )
                }
            }
        }

        // Tapping the amount opens the keypad through the view model. focused follows
        // keypadVisible, so the field stays highlighted while the keypad is shown.
        AmountField(
            value = ready.amount.value,
            currency = ready.amount.currency,
            label = ready.amount.label,
            modifier = Modifier.clickable { model.openKeypad() },
            labelEnd = ready.amount.labelEnd,
            kind = ready.amount.kind,
            focused = ready.keypadVisible,
        )

        if (ready.hint != null) {
            Text(
                text = ready.hint,
                color = MonetaTheme.colors.onSurfaceVariant,
                style = MonetaTheme.typography.bodySmall,
            )
        }

        // The remember-amount switch exists only in posting mode and only when the view model
        // marks it visible.
        if (ready.post != null && ready.post.switchVisible) {
            SwitchRow(
                title = "Новая сумма для следующих",
                checked = ready.post.switchOn,
                onCheckedChange = model::setRememberAmount,
                subtitle = ready.post.switchSubtitle,
            )
        }

        AccountChips(
            accounts = ready.accounts,
            onSelect = model::selectAccount,
            showMore = ready.showMoreAccounts,
            onShowMore = model::expandAccounts,
        )

        if (ready.envelope != null) {
            Text(
                text = "Из какого конверта",
                color = MonetaTheme.colors.onSurfaceVariant,
                style = MonetaTheme.typography.labelMedium,
            )
            // The key "none" becomes a null category and clears the selection. Any other key is
            // parsed as a UUID, so a key in another format makes Uuid.parse throw. For example,
            // selecting "none" calls selectCategory(null).
            CategoryPicker(
                items = ready.envelope.items,
                selectedKey = ready.envelope.selectedKey,
                onSelect = {
                    model.selectCategory(it.key.takeUnless { it == "none" }?.let { CategoryId(Uuid.parse(it)) })
                },
                onShowAll = onAllCategories,
                allLabel = ALL_LABEL,
            )
        }

        if (ready.freeNote != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.space2), verticalAlignment = Alignment.CenterVertically) {
                MtIcon("input", size = 16.dp, tint = MonetaTheme.colors.onSurfaceVariant)
                Text(text = ready.freeNote, color = MonetaTheme.colors.onSurfaceVariant, style = MonetaTheme.typography.bodySmall)
            }
        }
    }

    // Placed between the scroll area and the bottom controls, so snackbars appear above the save
    // row or the keypad.
    SnackbarHost(snackbar)

    // The bottom row and the keypad replace each other. onDelete is null for new entries, and both
    // save paths call the same model::save.
    if (!ready.keypadVisible) {
        EntryBottomRow(
            onDelete = if (ready.isEdit) model::delete else null,
            onSave = model::save,
            saveLabel = if (ready.post == null) "Сохранить" else POST_TEXT,
        )
    } else {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(MtShapes.sheet)
                .background(MonetaTheme.colors.surfaceContainerLow)
                .padding(Spacing.space3),
        ) {
            // Done saves directly, so a keypad-only flow can finish without closing the keypad
            // first.
            Keypad(
                onKey = model::onKey,
                onDone = model::save,
                onClear = model::clearAmount,
                doneContentDescription = if (ready.post == null) "Сохранить" else POST_TEXT,
            )
        }
    }

    // onPick only forwards the date. Closing the dialog relies on onDismiss resetting
    // showDatePicker.
    if (showDatePicker) {
        RuDatePickerDialog(
            initial = ready.date,
            onPick = model::setDate,
            onDismiss = { showDatePicker = false },
        )
    }
    if (showNewPerson) {
        // Confirming adds the person and closes the dialog in the same callback, so the name is
        // sent once per opening.
        NewPersonDialog(
            onConfirm = {
                model.addPerson(it)
                showNewPerson = false
            },
            onDismiss = { showNewPerson = false },
        )
    }
}

/**
 * name lives only while the dialog is composed, so every new opening starts empty. Confirm stays
 * disabled while name is blank, so onConfirm never receives a blank string. The name is not
 * trimmed, so leading and trailing spaces reach addPerson unchanged.
 */
@Composable
private fun NewPersonDialog(onConfirm: (String) -> Unit, onDismiss: () -> Unit) {
    var name by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            MtButton(
                text = "Добавить",
                onClick = { onConfirm(name) },
                variant = ButtonVariant.Text,
                enabled = name.isNotBlank(),
            )
        },
        dismissButton = {
            MtButton(
                text = "Отмена",
                onClick = onDismiss,
                variant = ButtonVariant.Text,
            )
        },
        title = { Text("Новый человек") },
        text = { TextInputField("person", name, { name = it }, placeholder = "Имя") },
    )
}
