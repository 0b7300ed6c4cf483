/*
 * Shows the month's allocation editor: a header with the amount still free, one list row per
 * envelope under its group headers, and a keypad with quick-amount chips for the focused row. The
 * focused row's id, its typed text, a fresh flag and the keypad's visibility live in saveable
 * state, and resolveFocus turns the saved id and the last index into the focused category on every
 * composition. Each key, chip or clear goes through AllocateEditor to a new text, and commit
 * stores it and reports any amount it yields to the parent. Effects report focus and keypad
 * changes upward and reseed the field when the row's data changes.
 */
package app.moneta.feature.budget.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.moneta.core.designsystem.component.ButtonVariant
import app.moneta.core.designsystem.component.CategoryAvatar
import app.moneta.core.designsystem.component.EnvelopeGroupHeader
import app.moneta.core.designsystem.component.Keypad
import app.moneta.core.designsystem.component.KeypadKey
import app.moneta.core.designsystem.component.MtButton
import app.moneta.core.designsystem.component.MtFilterChip
import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.RuDates
import app.moneta.core.designsystem.format.currencySymbol
import app.moneta.core.designsystem.format.formatAmount
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.designsystem.theme.withCurrencyGlyphs
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.money.CurrencyMinorUnits
import app.moneta.feature.budget.state.AllocateDone
import app.moneta.feature.budget.state.AllocateEditor
import app.moneta.feature.budget.state.AllocateGroupHeader
import app.moneta.feature.budget.state.AllocateRow
import app.moneta.feature.budget.state.AllocateUiState
import app.moneta.feature.budget.state.BudgetUiState
import kotlin.uuid.Uuid
import kotlinx.datetime.YearMonth

/**
 * «Распределение»: free money spread over every envelope of the month. One row at a time is in
 * focus and takes the keypad; every keypress hands the row's amount to [onSetAllocated], so the money
 * left to allocate moves as it is typed. «Готово» on the keypad goes to the next row, on the last
 * one it hides the keypad.
 *
 * [selectedCategory] is the row focused first; without it the first row is.
 */
@Composable
internal fun AllocateScreen(
    state: AllocateUiState.Ready,
    featureState: BudgetUiState.Ready,
    selectedCategory: CategoryId?,
    onFocus: (CategoryId?) -> Unit,
    onSetAllocated: (CategoryId, Long) -> Unit,
    onKeypadShown: (Boolean) -> Unit,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    onNewCategory: () -> Unit,
    showKeypad: Boolean,
) {
    val rows = state.rows
    // Minor-unit digits of the main currency; the field's text is seeded, edited and parsed with
    // this one value for every row, while AllocateRowItem uses each row's own currency to display
    // it.
    val digits = CurrencyMinorUnits.of(state.mainCurrency)
    // The focused row is kept as its id's text, so it survives recreation.
    val focusKey = rememberSaveable { mutableStateOf(selectedCategory?.value?.toString()) }
    // Index of the focused row in rows, written by the focus effect below and passed back to
    // resolveFocus together with the saved key.
    var lastIndex by rememberSaveable { mutableIntStateOf(0) }
    // Recomputed on every composition; a null saved key passes null to resolveFocus.
    val focused = AllocateEditor.resolveFocus(rows, focusKey.value?.let(::categoryIdOf), lastIndex)
    // Null when focused matches no row, for example with an empty list; then the chips and keypad
    // are skipped and the focus effect returns early.
    val row = rows.firstOrNull { it.categoryId == focused }
    // The seed is taken only on first composition; afterwards focus, commit and the reseed effect
    // replace the text.
    val text = rememberSaveable { mutableStateOf(row?.let { AllocateEditor.seed(it.allocated, digits) }.orEmpty()) }
    // True right after a row is focused or a chip is tapped; the next key press hands it to
    // AllocateEditor.press as wasFresh and clears it.
    val fresh = rememberSaveable { mutableStateOf(true) }
    // The initializer runs once, so later changes of showKeypad are not picked up by this state.
    val keypadShown = rememberSaveable { mutableStateOf(showKeypad) }

    // Key, text, fresh flag and keypad are set together, so tapping any row also reopens a keypad
    // that was hidden after the last row.
    fun focus(target: AllocateRow) {
        focusKey.value = target.categoryId.value.toString()
        text.value = AllocateEditor.seed(target.allocated, digits)
        fresh.value = true
        keypadShown.value = true
    }

    // A missing or vanished focus settles on the row resolveFocus picks.
    LaunchedEffect(focused) {
        // A focus that matches no row in this composition's rows leaves every state as it is.
        val target = rows.firstOrNull { it.categoryId == focused } ?: return@LaunchedEffect
        lastIndex = rows.indexOf(target)
        // The comparison keeps typed text: focus, which reseeds the field, runs only when
        // resolveFocus picked a row other than the saved one.
        if (focusKey.value != target.categoryId.value.toString()) focus(target)
    }
    // The focused row is pinned, so a parent row stays listed while it is edited.
    LaunchedEffect(focusKey.value) { onFocus(focusKey.value?.let(::categoryIdOf)) }
    // Also runs on first composition, so the parent learns the initial visibility.
    LaunchedEffect(keypadShown.value) { onKeypadShown(keypadShown.value) }
    // A sum changed elsewhere reaches the field unless the row waits for a write or was typed.
    LaunchedEffect(row) {
        // Keyed on the row value, so it reruns whenever that row's data changes; a null from
        // reseed leaves the field untouched.
        row?.let { AllocateEditor.reseed(text.value, it, digits) }?.let { text.value = it }
    }

    // The text is always shown as typed; onSetAllocated fires only when valueToSave yields an
    // amount, so a text it turns into null is not written.
    fun commit(target: AllocateRow, newText: String) {
        text.value = newText
        AllocateEditor.valueToSave(newText, digits)?.let { onSetAllocated(target.categoryId, it) }
    }

    val colors = MonetaTheme.colors
    // Top to bottom: the top bar, the free-amount line, the scrolling list and the optional chips
    // and keypad.
    Column(Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .padding(start = Spacing.space1, end = Spacing.space2),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.space1),
        ) {
            IconButton(onClick = onCancel, content = backToBudgetIcon)
            Text(
                text = "Распределение · ${RuDates.nominative(state.month)}",
                modifier = Modifier.weight(1f),
                style = MonetaTheme.typography.titleLarge,
                color = colors.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // This «Готово» confirms the whole screen through onConfirm; it is separate from the
            // keypad's done key.
            MtButton("Готово", onConfirm, variant = ButtonVariant.Text)
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.space4, vertical = Spacing.space2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Осталось распределить",
                modifier = Modifier.weight(1f),
                style = MonetaTheme.typography.bodyMedium,
                color = colors.onSurfaceVariant,
            )
            // A negative free amount is drawn in the over-budget colour; AmountSign.Auto leaves
            // the sign to formatAmount.
            Text(
                text = withCurrencyGlyphs(formatAmount(state.free, AmountSign.Auto)),
                style = MonetaTheme.amountTypography.medium,
                color = if (state.free.amountMinor < 0L) MonetaTheme.extendedColors.budgetOver else colors.onSurface,
                maxLines = 1,
            )
        }
        // weight(1f) gives the list all the height left over, so the chips and keypad stay below
        // it.
        LazyColumn(Modifier.weight(1f)) {
            // Keys carry a "group-" or "row-" prefix because a header and a row can share a
            // category id and LazyColumn needs every key to be unique; only the focused row
            // receives the typed text.
            items(
                state.items,
                key = { item ->
                    when (item) {
                        is AllocateGroupHeader -> "group-${item.categoryId.value}"
                        is AllocateRow -> "row-${item.categoryId.value}"
                    }
                },
            ) { item ->
                when (item) {
                    is AllocateGroupHeader -> EnvelopeGroupHeader(item.name, "")
                    is AllocateRow -> AllocateRowItem(
                        row = item,
                        previousMonth = state.previousMonth,
                        focusedText = if (item.categoryId == focused) text.value else null,
                        onClick = { focus(item) },
                    )
                }
            }
            // Last item for creating a category; its constant key cannot collide with the prefixed
            // ones.
            item(key = "new-category") { NewCategoryRow(onNewCategory) }
        }
        // Chips and keypad need a focused row; without one, or with the keypad hidden, the list
        // fills the rest of the screen.
        if (keypadShown.value && row != null) {
            // Each chip pairs a label with the text a tap commits; the cover chip drops out when
            // coverChip gives no label or the row has no overspending, since return@let null makes
            // that pair null and listOfNotNull removes it.
            val chips = listOfNotNull(
                AllocateEditor.lastMonthChip(row, state.previousMonth)?.let { it to AllocateEditor.lastMonthText(row) },
                AllocateEditor.coverChip(row)?.let { label ->
                    label to AllocateEditor.coverText(text.value, row.overspending ?: return@let null)
                },
            )
            if (chips.isNotEmpty()) {
                FlowRow(
                    modifier = Modifier.padding(horizontal = Spacing.space4, vertical = Spacing.space2),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // A chip tap marks the field fresh before committing, so the next key press
                    // gets wasFresh as true.
                    chips.forEach { (label, value) ->
                        MtFilterChip(
                            text = label,
                            selected = false,
                            onClick = {
                                fresh.value = true
                                commit(row, value)
                            },
                        )
                    }
                }
            }
            // On the last row the done key shows a check labelled «Готово», otherwise a downward
            // arrow labelled «Следующая категория».
            val last = AllocateEditor.isLast(rows, focused)
            // onKey reads the fresh flag before clearing it, so press learns whether this is the
            // first key after a focus or chip; clear commits an empty text and counts as typing.
            Keypad(
                onKey = { key: KeypadKey ->
                    val wasFresh = fresh.value
                    fresh.value = false
                    commit(row, AllocateEditor.press(text.value, key, wasFresh, digits))
                },
                onDone = OnDoneAction(rows, row.categoryId.value, focusKey, digits, text, fresh, keypadShown),
                onClear = {
                    fresh.value = false
                    commit(row, "")
                },
                modifier = Modifier.padding(Spacing.space4),
                doneContentDescription = if (last) "Готово" else "Следующая категория",
                doneIcon = if (last) "check" else "arrow_downward",
            )
        }
    }
}

/**
 * «Готово» on the keypad: the next row takes the focus with its own sum in the field, after the
 * last row the keypad hides.
 */
internal fun onDone(
    rows: List<AllocateRow>,
    focused: Uuid,
    focusKey: MutableState<String?>,
    digits: Int,
    text: MutableState<String>,
    fresh: MutableState<Boolean>,
    keypadShown: MutableState<Boolean>,
) {
    // AllocateEditor.done picks the outcome from the rows and the focused id: either a next row to
    // focus or hiding the keypad.
    when (val done = AllocateEditor.done(rows, CategoryId(focused))) {
        is AllocateDone.Next -> {
            // first throws when no row has done.id, so that id must come from rows.
            val next = rows.first { it.categoryId == done.id }
            // The same steps as focus in AllocateScreen, apart from the keypad state, which is
            // already shown here.
            focusKey.value = next.categoryId.value.toString()
            text.value = AllocateEditor.seed(next.allocated, digits)
            fresh.value = true
        }
        // Focus stays on the last row; tapping any row shows the keypad again.
        AllocateDone.HideKeypad -> keypadShown.value = false
    }
}

/** One envelope row: avatar, name, last month's spending and the sum; the focused row shows the typed text. */
@Composable
private fun AllocateRowItem(
    row: AllocateRow,
    previousMonth: YearMonth,
    focusedText: String?,
    onClick: () -> Unit,
) {
    val colors = MonetaTheme.colors
    // The row's own currency sets the digits used only to render the typed text.
    val digits = CurrencyMinorUnits.of(row.allocated.currency)
    // A non-null focusedText marks the focused row, which gets the secondary container background
    // and colours.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .background(if (focusedText != null) colors.secondaryContainer else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = Spacing.space4, vertical = Spacing.space2),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CategoryAvatar(row.visual.icon, row.visual.color, size = 32.dp, iconSize = 18.dp)
        Column(Modifier.weight(1f)) {
            Text(
                text = row.name,
                style = MonetaTheme.typography.bodyLarge,
                color = colors.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The caption turns the over-budget colour when the row has overspending.
            Text(
                text = withCurrencyGlyphs(AllocateEditor.spentCaption(row, previousMonth)),
                style = MonetaTheme.typography.bodySmall,
                color = if (row.overspending != null) MonetaTheme.extendedColors.budgetOver else colors.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Text(
            text = withCurrencyGlyphs(
                if (focusedText != null) {
                    // While focused the row shows the typed text through AmountExpression with the
                    // currency symbol appended; otherwise the stored amount without a sign.
                    AmountExpression(focusedText, digits).display() + " " + currencySymbol(row.allocated.currency)
                } else {
                    formatAmount(row.allocated, AmountSign.None)
                },
            ),
            style = MonetaTheme.amountTypography.small,
            color = if (focusedText != null) colors.onSecondaryContainer else colors.onSurface,
            maxLines = 1,
        )
    }
}
