/*
 * Renders a bottom sheet that breaks one category's envelope for the selected month into three
 * tabs: Available, Allocated and Spent. EnvelopeSheet looks up the envelope in the ready state and
 * keeps the selected tab index. It passes the envelope, the state and the callbacks to the
 * matching tab composable. Available derives a balance, shows its components, lists expected
 * recurring operations and offers edit actions. Spent composes expense rows lazily and widens its
 * row window as the user scrolls. Edits go back to the caller only through the onEdit and
 * onPostRecurring callbacks, so the sheet holds no state beyond the tab index and the Spent window
 * size.
 */
package app.moneta.feature.budget.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.moneta.core.budget.BreakdownLine
import app.moneta.core.designsystem.component.BreakdownAlert
import app.moneta.core.designsystem.component.BreakdownSheet
import app.moneta.core.designsystem.component.BreakdownLine
import app.moneta.core.designsystem.component.BreakdownSum
import app.moneta.core.designsystem.component.ButtonVariant
import app.moneta.core.designsystem.component.CategoryAvatar
import app.moneta.core.designsystem.component.MtButton
import app.moneta.core.designsystem.component.MtSegmentedButton
import app.moneta.core.designsystem.component.ListHeader
import app.moneta.core.designsystem.component.PlannedOperationRow
import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.formatAmount
import app.moneta.core.designsystem.format.RuDates
import app.moneta.core.designsystem.format.ruPlural
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.designsystem.theme.withCurrencyGlyphs
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.money.Money
import app.moneta.core.model.money.sum
import app.moneta.core.model.recurring.RecurringOperationId
import app.moneta.feature.budget.state.AllocateEditor
import app.moneta.feature.budget.state.BudgetUiState
import app.moneta.feature.budget.state.EnvelopeUi
import app.moneta.feature.budget.state.SpendingWindow

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minusMonth
import kotlinx.datetime.plusMonth

/** How close to the end of the Spent list the next batch of rows is loaded. */
private const val LOAD_AHEAD_ITEMS = 20

/**
 * Category breakdown sheet with three tabs: what can be spent now (Available), where it came
 * from (Allocated) and where it went (Spent).
 */
@Composable
fun EnvelopeSheet(
    state: BudgetUiState.Ready,
    categoryId: CategoryId,
    onEdit: ((Money?) -> Unit)?,
    onPostRecurring: ((RecurringOperationId, LocalDate) -> Unit)? = null,
) {
    // The category may have no envelope in this month's state; in that case only a message is
    // shown and no title or tabs appear.
    val ui = state.envelopes.find { it.categoryId == categoryId }
    // Tab index: 0 is Available, 1 is Allocated and any other value is Spent. It is remembered
    // across recompositions, and the summary links in AvailableTab set it directly.
    var tab by remember { mutableIntStateOf(0) }
    val scroll = rememberScrollState()
    // Spent manages its own scrolling via a lazy list (see SpentTab); the other tabs scroll here
    // as one column.
    val body = if (tab == 2) Modifier else Modifier.verticalScroll(scroll)
    // A lazy list cannot be measured inside a verticalScroll parent, because that parent gives it
    // unbounded height. This is why the body modifier drops the scroll modifier for tab 2.
    BreakdownSheet(body) {
        if (ui == null) {
            Text(
                "В этом месяце у категории нет конверта",
                Modifier.padding(Spacing.space4),
                color = MonetaTheme.colors.onSurfaceVariant,
                style = MonetaTheme.typography.bodyMedium,
            )
            // Returning from the sheet's content lambda skips the title, the tab selector and
            // every tab.
            return@BreakdownSheet
        }
        SheetTitle(ui, state)
        MtSegmentedButton(
            options = listOf("Доступно", "Распределено", "Расход"),
            selectedIndex = tab,
            onSelect = { tab = it },
            modifier = Modifier.padding(
                start = Spacing.space4,
                end = Spacing.space4,
                bottom = Spacing.space3,
            ),
        )
        // Selecting a tab swaps the whole body below the segmented button. The Available tab gets
        // two lambdas that switch to the Allocated or Spent tab when its summary lines are tapped.
        when (tab) {
            0 -> AvailableTab(
                ui,
                state,
                { tab = 1 },
                { tab = 2 },
                onEdit,
                onPostRecurring,
            )
            1 -> AllocatedTab(ui, state, onEdit)
            else -> SpentTab(ui, state)
        }
    }
}

/**
 * Row with the category avatar, then "name · month", then the envelope's available total when one
 * exists. The name takes the leftover width and the amount never wraps.
 */
@Composable
private fun SheetTitle(ui: EnvelopeUi, ready: BudgetUiState.Ready) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(
                start = Spacing.space4,
                end = Spacing.space4,
                bottom = Spacing.space3,
            ),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CategoryAvatar(ui.visual.icon, ui.visual.color, size = 32.dp, iconSize = 18.dp)
        Text(
            "${ui.name} · ${RuDates.nominative(ready.month)}",
            Modifier.weight(1f),
            style = MonetaTheme.typography.titleMedium,
            color = MonetaTheme.colors.onSurface,
        )
        // When the envelope has no available total, the title shows no amount at all. AvailableTab
        // falls back to a computed figure in that case, but the title does not.
        ui.available?.total?.let { total ->
            val extendedColors = MonetaTheme.extendedColors
            Text(
                withCurrencyGlyphs(formatAmount(total, AmountSign.Auto)),
                color = when {
                    // The sign picks the colour: positive uses budgetOk, negative uses budgetOver
                    // and exactly zero uses the neutral variant colour.
                    total.amountMinor > 0 -> extendedColors.budgetOk
                    total.amountMinor < 0 -> extendedColors.budgetOver
                    else -> MonetaTheme.colors.onSurfaceVariant
                },
                softWrap = false,
                maxLines = 1,
                style = MonetaTheme.amountTypography.medium.copy(fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

/**
 * Builds the Available breakdown: the balance, an optional carryover, the allocated amount,
 * spending, refunds and a closing sum. Then come expected recurring items and, for editors, a
 * deficit warning and edit buttons.
 */
@Composable
private fun AvailableTab(
    ui: EnvelopeUi,
    ready: BudgetUiState.Ready,
    onShowAllocated: () -> Unit,
    onShowSpent: () -> Unit,
    onEdit: ((Money?) -> Unit)?,
    onPostRecurring: ((RecurringOperationId, LocalDate) -> Unit)?,
) {
    val currency = ready.mainCurrency
    // Only negative OperationLine entries count here; refunds take only
    // positive OperationLine entries, and zero amounts fall in neither group.
    val operations = ui.activity.lines
        .filterIsInstance<BreakdownLine.OperationLine>()
        .filter { it.amount.amountMinor < 0L }
    // Refunds are positive OperationLine entries; they are summed and shown on a separate line,
    // not netted against spending.
    val refunds = ui.activity.lines
        .filterIsInstance<BreakdownLine.OperationLine>()
        .filter { it.amount.amountMinor > 0L }
    // If the state gives no available total, the balance is allocated plus activity. For example,
    // allocated 10 000 and activity −3 500 give 6 500. The closing label then reads "Осталось по
    // плану" instead of "Доступно".
    val available = ui.available?.total ?: ui.allocated.total.plus(ui.activity.total)

    BreakdownTotal(available)
    // Shown only when the envelope has a carryover. The source month is the one before the
    // selected month. A caption explaining absorbed overspending is added only when overspendingOf
    // returns a value for this category.
    ui.carryover?.let { carryover ->
        val source = ready.month.minusMonth()
        val absorbed = overspendingOf(ready, ui.categoryId)
        BreakdownLine(
            icon = "history",
            title = "Перенос с ${RuDates.genitive(source)}",
            caption = absorbed?.let {
                "перерасход ${RuDates.genitive(source)} " +
                    "(${formatAmount(it.amount, AmountSign.None)}) " +
                    "списан из Свободных ${RuDates.genitive(ready.month)}"
            },
            amount = carryover.total,
        )
    }
    // Tapping this line switches to the Allocated tab through onShowAllocated.
    BreakdownLine(
        icon = "input",
        title = "Распределено в ${RuDates.nominative(ready.month)}",
        amount = ui.allocated.total,
        onClick = onShowAllocated,
    )
    // Spending is the sum of the negative operations in the main currency, so it shows as a
    // negative amount. The caption counts them with the Russian plural form that ruPlural picks
    // for operations.size. Tapping it opens the Spent tab.
    BreakdownLine(
        icon = "receipt_long",
        title = "Расход",
        amount = operations.map { it.amount }.sum(currency),
        caption = "${operations.size} ${ruPlural(
            operations.size,
            "операция",
            "операции",
            "операций",
        )}",
        onClick = onShowSpent,
    )
    // The line appears only when there is at least one refund. Its caption names the first refund
    // and its date, then counts the rest; with three refunds it ends "и ещё 2".
    refunds.firstOrNull()?.let { refund ->
        val others = refunds.size - 1
        BreakdownLine(
            icon = "undo",
            title = "Возвраты",
            amount = refunds.map { it.amount }.sum(currency),
            caption = "${refund.operationTitle(
                ready.names,
                true,
                true,
            )}, ${RuDates.dayMonthShort(refund.date)}" +
                (if (others > 0) " и ещё $others" else "") + " · вернули в конверт",
            amountColor = MonetaTheme.extendedColors.amountIncome,
        )
    }
    // The closing sum is coloured as over budget only when the balance is below zero; otherwise
    // the default colour applies.
    BreakdownSum(
        label = if (ui.available != null) "Доступно" else "Осталось по плану",
        amount = available,
        color = if (available.amountMinor < 0) {
            MonetaTheme.extendedColors.budgetOver
        } else {
            Color.Unspecified
        },
    )
    // Expected recurring operations are listed for reference and never subtracted from the balance.
    ui.expected?.let { expected ->
        val items = expected.lines.filterIsInstance<BreakdownLine.ExpectedRecurringLine>()
        // An expected block with no ExpectedRecurringLine entries is not drawn at all, header
        // included.
        if (items.isNotEmpty()) {
            ExpectedRecurringBlock(
                ui = ui,
                total = expected.total,
                items = items,
                ready = ready,
                onPostRecurring = onPostRecurring,
            )
        }
    }
    // Users without edit rights see neither the deficit warning nor any buttons.
    if (!ready.canEdit) return

    val next = ready.month.plusMonth()
    // The deficit exists only when the balance is negative. The warning shows its negation, so a
    // balance of −1 200 is worded as 1 200 to be written off from next month's free funds.
    val deficit = available.takeIf { it.amountMinor < 0 }
    if (deficit != null) {
        BreakdownAlert(
            "Если не покрыть до конца ${RuDates.genitive(ready.month)}, " +
                "${formatAmount(deficit.unaryMinus(), AmountSign.None)} " +
                "спишутся из Свободных ${RuDates.genitive(next)} " +
                "отдельной строкой, а конверт начнёт " +
                "${RuDates.nominative(next)} с нуля.",
            Modifier.padding(top = Spacing.space4),
        )
    }
    // When the caller gives no edit callback, the warning stays visible but both buttons are left
    // out.
    if (onEdit == null) return

    FlowRow(
        Modifier
            .fillMaxWidth()
            .padding(start = Spacing.space4, top = Spacing.space4, end = Spacing.space4),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
        verticalArrangement = Arrangement.spacedBy(Spacing.space2),
    ) {
        deficit?.let {
            // Covering passes allocated minus available as the new amount. With allocated 5 000
            // and available −1 200 that is 6 200, which is exactly the amount that brings the
            // balance to zero.
            MtButton(
                "Покрыть из Свободных · ${AllocateEditor.plain(it.unaryMinus())}",
                { onEdit(ui.allocated.total.minus(available)) },
                icon = "input",
            )
        }
        // Always shown to editors, next to the cover button when there is a deficit.
        EditAmountButton(onEdit)
    }
}

/**
 * Lists the expected recurring operations under a header with their count and block total, then a
 * note that they are not subtracted from the balance.
 */
@Composable
private fun ExpectedRecurringBlock(
    ui: EnvelopeUi,
    total: Money,
    items: List<BreakdownLine.ExpectedRecurringLine>,
    ready: BudgetUiState.Ready,
    onPostRecurring: ((RecurringOperationId, LocalDate) -> Unit)?,
) {
    ListHeader(
        title = "Ожидается в ${RuDates.prepositional(ready.month)} · ${items.size}",
        modifier = Modifier.padding(top = Spacing.space2),
        trailing = expectedBlockTotal(total),
    )
    items.forEach { line ->
        val note = ready.names.recurring[line.recurringOperationId]
        PlannedOperationRow(
            title = ui.name,
            subtitle = note?.accountId?.let { ready.names.accounts[it] }.orEmpty(),
            icon = ui.visual.icon,
            badge = RuDates.dayMonthShort(line.date),
            amount = line.original,
            onClick = onPostRecurring?.let { post -> {
                // Rows are tappable only when onPostRecurring was supplied. A tap posts that
                // recurring operation for the date on this line.
                post(line.recurringOperationId, line.date)
            } },
            onSkip = null,
            onPost = null,
            secondaryAmount = line.amount.takeIf { it.currency != line.original.currency },
        )
    }
    // Reference note: expected figures are informational only.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = Spacing.space4, top = Spacing.space3, end = Spacing.space4)
            .clip(MtShapes.md)
            .background(MonetaTheme.extendedColors.plannedContainer)
            .padding(Spacing.space3),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
        verticalAlignment = Alignment.Top,
    ) {
        // The info plate repeats, inside the sheet, the rule that expected amounts do not reduce
        // "Доступно" until they are posted.
        MtIcon(
            name = "info",
            size = 18.dp,
            tint = MonetaTheme.colors.onSurface,
        )
        Text(
            "Справочно: ожидаемые не вычитаются из «Доступно», пока вы их не проведёте. " +
                "Хватает ли — решаете сами.",
            style = MonetaTheme.typography.bodySmall,
            color = MonetaTheme.colors.onSurface,
        )
    }
}

/**
 * Opens editing with null, unlike the cover button, which passes a computed amount.
 */
@Composable
private fun EditAmountButton(onEdit: (Money?) -> Unit) {
    MtButton(
        "Изменить сумму",
        { onEdit(null) },
        variant = ButtonVariant.Outlined,
        icon = "edit",
    )
}

/**
 * Shows each monthly allocation total and its sum. Because allocations are stored only as monthly
 * totals, no per-change history is available.
 */
@Composable
private fun AllocatedTab(
    ui: EnvelopeUi,
    ready: BudgetUiState.Ready,
    onEdit: ((Money?) -> Unit)?,
) {
    BreakdownTotal(ui.allocated.total, false)
    // A negative allocation total gets a caption saying more was taken out of the envelope than
    // was put in; any other amount is labelled as the month's allocation total.
    ui.allocated.lines
        .filterIsInstance<BreakdownLine.AllocationLine>()
        .forEach { line ->
            BreakdownLine(
                icon = "input",
                title = "Распределено в ${RuDates.nominative(line.month)}",
                amount = line.amount,
                caption = if (line.amount.amountMinor < 0L) {
                    "забрано из конверта больше, чем положено"
                } else {
                    "итог распределений месяца"
                },
            )
        }
    BreakdownSum("Распределено в ${RuDates.nominative(ready.month)}", ui.allocated.total)
    // Allocations are stored as a monthly total, so there is no per-change history to show.
    InfoPlate(
        "Распределения хранятся итогом за месяц: кто и когда добавлял, не видно.",
        modifier = Modifier.padding(top = Spacing.space3),
    )
    // The edit button requires both edit rights and a supplied callback, the same pair of checks
    // AvailableTab makes.
    if (ready.canEdit && onEdit != null) {
        Row(
            Modifier
                .padding(start = Spacing.space4, top = Spacing.space4, end = Spacing.space4),
            horizontalArrangement = Arrangement.Start,
        ) {
            EditAmountButton(onEdit)
        }
    }
}

/**
 * Spent tab as a lazy list: a total header, a window of expense rows, the sum and an optional
 * refunds note. It extends ColumnScope so the list can take weight within the sheet's column.
 */
@Composable
private fun ColumnScope.SpentTab(ui: EnvelopeUi, ready: BudgetUiState.Ready) {
    val currency = ready.mainCurrency
    val expenses = ui.activity.lines
        .filterIsInstance<BreakdownLine.OperationLine>()
        .filter { it.amount.amountMinor < 0L }
    // Unlike AvailableTab, this filter takes any line type with a positive amount, not only
    // OperationLine entries.
    val refunds = ui.activity.lines.filter { it.amount.amountMinor > 0L }
    // The expense sum is negated so the header and sum show spending as a positive figure. For
    // example, −1 200 and −300 give 1 500.
    val total = expenses.map { it.amount }.sum(currency).unaryMinus()
    // Only the first rows are composed; the window grows as the list is scrolled towards its end.
    var visible by remember { mutableIntStateOf(SpendingWindow.PAGE_SIZE) }
    // rememberUpdatedState lets the long-running effect below read the current hasMore without
    // restarting when expenses or visible change.
    val hasMore by rememberUpdatedState(SpendingWindow.hasMore(expenses.size, visible))
    val listState = rememberLazyListState()
    // Keyed on the list state, so one collector lives as long as the list.
    LaunchedEffect(listState) {
        snapshotFlow {
            val info = listState.layoutInfo
            // With no visible items the index is −1, and the zero-count check keeps an empty list
            // from asking for more.
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            // Near the end of the list: ask for a window as large as the current item count.
            if (info.totalItemsCount > 0 &&
                last >= info.totalItemsCount - LOAD_AHEAD_ITEMS && hasMore
            ) {
                // The emitted count includes the total, sum and refunds items. For example, with
                // 52 items and the last visible index at 35, 35 ≥ 52 − 20, so 52 is emitted.
                // distinctUntilChanged stops the same count from being sent again, and the filter
                // drops the −1 "not near the end" value.
                info.totalItemsCount
            } else {
                -1
            }
        }
            .distinctUntilChanged()
            .filter { it >= 0 }
            .collect { visible = it }
    }
    // fill = false lets the list shrink to its content while never growing past the space the
    // sheet leaves it.
    LazyColumn(state = listState, modifier = Modifier.weight(1f, fill = false)) {
        item(key = "total") { BreakdownTotal(total, false) }
        // Only the rows that SpendingWindow lets through for the current window size are composed.
        // Each row is drawn by the content that SpentItemContent builds for that index.
        val rows = SpendingWindow.shown(expenses, visible)
        items(rows.size) { index -> SpentItemContent(rows, ready, ui)(this, index) }
        item(key = "sum") {
            BreakdownSum("Расход за ${RuDates.nominative(ready.month)}", total)
        }
        // The refunds note appears only when there are positive lines. It states their sum with a
        // plus sign and explains that refunds add to "Доступно" instead of reducing spending.
        if (refunds.isNotEmpty()) {
            item(key = "refunds") {
                Text(
                    withCurrencyGlyphs(
                        "Возвраты ${formatAmount(refunds.map { it.amount }.sum(currency), AmountSign.Plus)} " +
                            "не вычитаются из расхода — они отдельной строкой пополняют «Доступно».",
                    ),
                    Modifier.padding(
                        start = Spacing.space4,
                        top = Spacing.space3,
                        end = Spacing.space4,
                    ),
                    color = MonetaTheme.colors.onSurfaceVariant,
                    style = MonetaTheme.typography.bodySmall,
                )
            }
        }
    }
}
