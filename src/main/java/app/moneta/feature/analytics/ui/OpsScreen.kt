/*
 * Shows the analytics drill-down list of operations that match a set of filters: a period or a
 * single day, plus category, tag, payee and account. Route arguments are parsed into OpsParams and
 * handed to reportViewModel together with computeOps. computeOps turns the book, the tab period
 * and the params into the matching flows plus the categories for the day-mode menu. ReportScaffold
 * draws OpsChips above the list and opsList inside it, and every chip edit goes back through
 * model.updateParams as a transform of the current params. When a day is chosen, a per-day
 * DayTransfersViewModel supplies operations that dayTransfers narrows to in-budget transfers,
 * which are listed dimmed after the flows and left out of every total.
 */
package app.moneta.feature.analytics.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.moneta.core.analytics.AnalyticsBook
import app.moneta.core.analytics.AnalyticsFlow
import app.moneta.core.analytics.AnalyticsFlowFilter
import app.moneta.core.analytics.AnalyticsPeriod
import app.moneta.core.analytics.FlowType
import app.moneta.core.analytics.flows
import app.moneta.core.designsystem.component.AmountKind
import app.moneta.core.designsystem.component.ListHeader
import app.moneta.core.designsystem.component.MtFilterChip
import app.moneta.core.designsystem.component.OperationAvatar
import app.moneta.core.designsystem.component.OperationRow
import app.moneta.core.designsystem.component.TagLabel
import app.moneta.core.designsystem.format.ruPlural
import app.moneta.core.designsystem.mapping.categoryPath
import app.moneta.core.designsystem.mapping.tagColorOf
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.Operation
import app.moneta.core.model.operation.OperationDetails
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.payee.PayeeId
import app.moneta.core.model.tag.TagId
import app.moneta.core.model.repository.OperationRepository
import app.moneta.core.navigation.AnalyticsOpsRoute
import app.moneta.core.navigation.OperationEditorRoute
import app.moneta.feature.analytics.navigation.ReportNav
import app.moneta.feature.analytics.navigation.reportViewModel
import app.moneta.feature.analytics.state.AnalyticsRefs
import app.moneta.feature.analytics.state.ReportData
import app.moneta.feature.analytics.state.RuMonths
import app.moneta.feature.analytics.state.label
import app.moneta.core.model.money.CurrencyCode
import kotlinx.datetime.LocalDate
import kotlinx.datetime.yearMonth
import kotlin.uuid.Uuid
import org.koin.compose.koinInject

/** Параметры экрана из аргументов маршрута; пара from/to даёт месяц или произвольный период. */
fun AnalyticsOpsRoute.toParams(): OpsParams = OpsParams(
    categoryId = categoryId?.let { CategoryId(Uuid.parse(it)) },
    includeSubcategories = includeSubcategories,
    tagId = tagId?.let { TagId(Uuid.parse(it)) },
    payeeId = payeeId?.let { PayeeId(Uuid.parse(it)) },
    date = date?.let { LocalDate.parse(it) },
    range = from?.let { start -> to?.let { end -> rangeOf(LocalDate.parse(start), LocalDate.parse(end)) } },
)

/** Полный календарный месяц становится периодом-месяцем, иначе — произвольный период. */
fun rangeOf(from: LocalDate, to: LocalDate): AnalyticsPeriod {
    // The month is taken from the start date, so the range counts as a month only when it starts
    // on that month's first day and ends on the same month's last day. A range from the 1st of one
    // month to the last day of the next month stays Custom.
    val month = from.yearMonth
    return if (from == month.firstDay && to == month.lastDay) {
        AnalyticsPeriod.Month(month)
    } else {
        // Partial months, multi-month spans and single days all land here.
        AnalyticsPeriod.Custom(from, to)
    }
}

/**
 * Picks the filter's period by precedence: a chosen day wins over all-history, all-history wins
 * over an explicit range, and the tab's period is used only when none of these is set.
 */
fun OpsParams.periodIn(book: AnalyticsBook, tabPeriod: AnalyticsPeriod): AnalyticsPeriod = when {
    // A day becomes a one-day Custom period whose start and end are both that day.
    date != null -> AnalyticsPeriod.Custom(date, date)
    // Runs from the start of history to today. With no history start the period is just today, and
    // a start later than today is clamped down to today, so the range is never reversed.
    allHistory -> AnalyticsPeriod.Custom(
        (book.historyStart ?: book.today).coerceAtMost(book.today),
        book.today,
    )
    range != null -> range
    else -> tabPeriod
}

/**
 * Reads the book twice when a category is selected. The first read uses the full filter for the
 * list. The second drops the category so the category menu still offers the other top-level
 * categories that pass the remaining filters.
 */
internal fun computeOps(book: AnalyticsBook, tabPeriod: AnalyticsPeriod, params: OpsParams): OpsResult {
    val filter = AnalyticsFlowFilter(
        params.periodIn(book, tabPeriod),
        categoryId = params.categoryId,
        includeSubcategories = params.includeSubcategories,
        tagId = params.tagId,
        accountId = params.accountId,
        payeeId = params.payeeId,
        date = params.date,
    )
    // The selection carries the matching flows and their count, both of which opsList reads.
    val selection = book.flows(filter)
    // Список категорий для меню строится без учёта выбранной категории
    val categories = if (params.categoryId == null) {
        // distinct keeps first-appearance order, and the day-mode category menu shows the
        // categories in that order.
        selection.flows.map { it.topCategoryId }.distinct()
    } else {
        // Only the category is dropped here; period, tag, account, payee and date still narrow the
        // result.
        book.flows(filter.copy(categoryId = null)).flows.map { it.topCategoryId }.distinct()
    }
    return OpsResult(selection, categories)
}

@Composable
fun OpsScreen(route: AnalyticsOpsRoute, nav: ReportNav) {
    // These params are parsed from the route on each composition. The live filters come from
    // model.params below, which diverge from the route once chips are edited.
    val params = route.toParams()
    // The key embeds the whole route, so each distinct set of route arguments gets its own model,
    // while recompositions of the same route reuse it.
    val model = reportViewModel("ops-$route", params, ::computeOps)
    val state by model.state.collectAsStateWithLifecycle()
    // p, not params, is what the chips and the list must read, because it reflects updates made
    // through model.updateParams.
    val p by model.params.collectAsStateWithLifecycle()
    val date = p.date
    // Transfers are loaded only in day mode; outside it the list gets none.
    val transfers = if (date != null) {
        val repo = koinInject<OperationRepository>()
        // Отдельная модель переводов на каждый день
        val transfersModel = viewModel<DayTransfersViewModel>(key = "ops-transfers-$date") {
            DayTransfersViewModel(repo, date)
        }
        transfersModel.transfers.collectAsStateWithLifecycle().value
    } else {
        emptyList()
    }
    ReportScaffold(
        title = "Операции",
        state = state,
        onBack = nav.back,
        null,
        contentPadding = PaddingValues(bottom = 16.dp),
        belowPeriod = { data ->
            OpsChips(data, p) { transform -> model.updateParams(transform) }
        },
    ) { data ->
        val dayOps = if (p.date != null) dayTransfers(transfers, p, data.refs) else emptyList()
        // The day's transfers are refiltered against the current params on every render, so an
        // account or tag change takes effect without reloading them.
        opsList(data, p, dayOps, nav)
    }
}

/**
 * Переводы между бюджетными счетами за день; при фильтре по категории или
 * получателю их нет.
 */
fun dayTransfers(operations: List<Operation>, params: OpsParams, refs: AnalyticsRefs): List<Operation> {
    // Transfers carry nothing this screen matches against a payee or category, so either filter
    // hides all of them.
    if (params.categoryId != null || params.payeeId != null) return emptyList()
    // Keeps an operation only if it is a transfer, both of its accounts are known to refs and in
    // the budget, and it passes the account and tag filters.
    return operations.filter { op ->
        val t = op.details as? OperationDetails.Transfer ?: return@filter false
        // An account missing from refs yields null, which fails this check. Dropping the transfer
        // here also means TransferRow always finds both accounts.
        if (refs.accountsById[t.fromAccountId]?.inBudget != true) return@filter false
        if (refs.accountsById[t.toAccountId]?.inBudget != true) return@filter false
        // The account filter matches either side, so a transfer into or out of the chosen account
        // is kept.
        if (params.accountId != null &&
            params.accountId != t.fromAccountId &&
            params.accountId != t.toAccountId
        ) {
            return@filter false
        }
        // With a tag selected, only transfers that carry that tag remain.
        if (params.tagId != null && params.tagId !in op.tagIds) return@filter false
        true
    }
}

/** Дни выборки от новых к старым, у каждого — его строки. */
fun groupByDay(flows: List<AnalyticsFlow>): List<Pair<LocalDate, List<AnalyticsFlow>>> =
    flows
        .groupBy { it.date }
        .entries
        .sortedByDescending { it.key }
        .map { it.key to it.value }

/**
 * Плоский список операций: итог, заголовки дней со строками, затем переводы
 * отдельным блоком.
 */
private fun LazyListScope.opsList(
    data: ReportData<OpsResult>,
    params: OpsParams,
    transfers: List<Operation>,
    nav: ReportNav,
) {
    val selection = data.report.selection
    val main = data.book.mainCurrency
    // Day mode changes only the noun in the summary line.
    val dayMode = params.date != null
    // Пусто, только если нет ни строк выборки, ни переводов
    if (selection.count == 0 && transfers.isEmpty()) {
        // The empty item replaces the whole list, summary included, and nothing else is emitted.
        item(key = "empty") { emptyItemContent() }
        return
    }
    // Итог: число операций и нетто в главной валюте
    item(key = "summary") {
        // The count and the net here come from selection flows only, so the transfers listed below
        // change neither.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                opsSummary(selection.count, dayMode),
                style = MonetaTheme.typography.bodyMedium,
                color = MonetaTheme.colors.onSurfaceVariant,
            )
            // The net is computed over every selection flow and labelled with the book's main
            // currency.
            NumberText(
                signedFlowsText(selection.flows, main),
                style = MonetaTheme.amountTypography.medium,
            )
        }
    }
    // Для выбранного дня без операций всё равно показываем его заголовок
    val groups = groupByDay(selection.flows)
        .ifEmpty { if (params.date != null) listOf(params.date to emptyList()) else emptyList() }
    // When a chosen day has only transfers, groups holds that day with no flows. Its header is
    // still drawn, with a net of zero, before the transfer rows.
    groups.forEach { (day, dayFlows) ->
        item(key = "day-$day") {
            ListHeader(
                title = dayTitle(day, data.today),
                trailing = signedFlowsText(dayFlows, main),
            )
        }
        // Keys carry the prefixes "day-", "op-" and "tr-", which keeps headers, flow rows and
        // transfer rows in separate key spaces within one LazyList.
        items(dayFlows.size, key = { index -> "op-${dayFlows[index].operationId}" }) { index ->
            val flow = dayFlows[index]
            FlowRow(flow, data.refs, flowClickAction(nav, flow))
        }
    }
    if (transfers.isNotEmpty()) {
        // Переводы приглушены: в итог они не входят
        items(transfers.size, key = { index -> "tr-${transfers[index].id}" }) { index ->
            val op = transfers[index]
            // A fixed 0.6 alpha dims the whole transfer row, amounts included.
            Box(Modifier.alpha(0.6f)) {
                TransferRow(op, data.refs, transferClickAction(nav, op))
            }
        }
        // The note is added only when at least one transfer is listed, right after the last one.
        item(key = "transfers-note") { transfersNoteContent() }
    }
}

/** Пустое состояние списка операций по выбранным фильтрам. */
@Composable
private fun emptyItemContent() {
    // Reached only when there are neither selection rows nor transfers.
    CenteredNote(
        icon = "filter_alt_off",
        title = "Операций нет",
        text = "В этой выборке ничего нет. Снимите один из фильтров выше.",
    )
}

/** Сноска о переводах между счетами в списке операций. */
@Composable
private fun transfersNoteContent() {
    Text(
        text = "Перевод между бюджетными счетами в расход не входит — показан серым для полноты. Перевод на счёт вне бюджета (вклад) считался бы расходом.",
        style = MonetaTheme.typography.bodySmall,
        color = MonetaTheme.colors.onSurfaceVariant,
        modifier = Modifier.padding(
            horizontal = 16.dp,
            vertical = 8.dp,
        ),
    )
}

/** Строка flow → экран операции (редактор). */
private fun flowClickAction(nav: ReportNav, flow: AnalyticsFlow): () -> Unit = {
    // The editor route receives the operation id's value as a string.
    nav.open(OperationEditorRoute(flow.operationId.value.toString()))
}

/** Строка операции → экран операции (редактор). */
private fun transferClickAction(nav: ReportNav, operation: Operation): () -> Unit = {
    // This opens the same editor route as flowClickAction, keyed by the operation's own id.
    nav.open(OperationEditorRoute(operation.id.value.toString()))
}

/**
 * Строка операции выборки: сумма в исходной валюте, пересчитанная — если
 * валюты различаются.
 */
@Composable
private fun FlowRow(flow: AnalyticsFlow, refs: AnalyticsRefs, onClick: () -> Unit) {
    val avatar = refs.avatar(flow.categoryId)
    // Refunds get a suffix after the category path, so they can be told apart from expenses in the
    // same category.
    val categoryLabel = refs.categoryPathName(flow.categoryId) +
        if (flow.type == FlowType.REFUND) " · возврат" else ""
    // The converted amount appears as a secondary value only when the flow's original currency
    // differs from its amount's currency; otherwise only the original is shown.
    val showConverted = flow.original.currency != flow.amount.currency
    // Null parts and a blank comment are skipped before joining with " · ", so the subtitle is
    // empty when all three are missing. Every type other than EXPENSE, refunds included, is styled
    // as income.
    OperationRow(
        title = categoryLabel,
        subtitle = listOfNotNull(
            refs.payeeName(flow.payeeId),
            refs.accountName(flow.accountId),
            flow.comment?.takeIf { it.isNotBlank() },
        ).joinToString(" · "),
        avatar = OperationAvatar.Category(avatar.icon, avatar.color),
        amount = flow.original,
        amountKind = if (flow.type == FlowType.EXPENSE) AmountKind.Expense else AmountKind.Income,
        onClick = onClick,
        secondaryAmount = if (showConverted) flow.amount else null,
        subtitleIcon = when {
            // The refund icon takes precedence when a refund is also recurring.
            flow.type == FlowType.REFUND -> "undo"
            flow.recurringOperationId != null -> "event_repeat"
            else -> null
        },
        tags = flow.tagIds.mapNotNull { id ->
            refs.tagsById[id]?.let {
                // Tags missing from refs are dropped from the row instead of being shown.
                TagLabel(it.name, tagColorOf(it.id.value))
            }
        },
    )
}

/**
 * Внутренний перевод: аватар перевода, оба счёта в подписи; заголовок —
 * комментарий, иначе путь категории, иначе «Перевод».
 */
@Composable
private fun TransferRow(op: Operation, refs: AnalyticsRefs, onClick: () -> Unit) {
    // Relies on callers passing only transfers, as dayTransfers ensures; any other details type
    // makes this cast throw.
    val details = op.details as OperationDetails.Transfer
    // If either account is missing, the row emits nothing at all.
    val from = refs.accountsById[details.fromAccountId] ?: return
    val to = refs.accountsById[details.toAccountId] ?: return
    val category = details.categoryId?.let(refs.categoriesById::get)
    // Title precedence: a non-blank comment, then the category path, then the literal fallback.
    val title = op.comment?.takeIf { it.isNotBlank() }
        ?: category?.let { categoryPath(it, refs.categoriesById) }
        ?: "Перевод"
    // Each side's minor units are paired with its own account's currency.
    val fromAmount = Money(details.fromAmountMinor, from.currency)
    val toAmount = Money(details.toAmountMinor, to.currency)
    // The destination amount, prefixed with an arrow, appears only for a cross-currency transfer.
    OperationRow(
        title = title,
        subtitle = "${from.name} → ${to.name}",
        avatar = OperationAvatar.Transfer,
        amount = fromAmount,
        amountKind = AmountKind.Transfer,
        onClick = onClick,
        secondaryAmount = toAmount.takeIf { it.currency != fromAmount.currency },
        secondaryPrefix = "→",
    )
}

/**
 * Чипы фильтров: период или день, категория, получатель, счёт, а также
 * категория (в режиме дня) либо метка.
 */
@Composable
private fun OpsChips(
    data: ReportData<OpsResult>,
    params: OpsParams,
    update: (transform: (OpsParams) -> OpsParams) -> Unit,
) {
    val refs = data.refs
    // Chips keep a fixed order and the row scrolls horizontally when they overflow. The account
    // menu lists in-budget, non-archived accounts sorted by lowercased name.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // День или период; для всей истории чипа периода нет
        val day = params.date
        when {
            // Removing the day clears only the date, so the period falls back to all-history, then
            // the route range, then the tab period, as periodIn orders them.
            day != null -> RemovableChip(
                RuMonths.day(day),
                onRemove = { update { it.copy(date = null) } },
            )
            // The label uses the route range if there is one, else data.period. Removing it
            // switches to all-history rather than back to the tab period, and after that no period
            // chip is drawn.
            !params.allHistory -> RemovableChip(
                label = (params.range ?: data.period).label(),
                onRemove = { update { it.copy(allHistory = true) } },
            )
        }
        // В режиме дня категория выбирается меню ниже
        params.categoryId?.takeIf { day == null }?.let { id ->
            val label = if (params.includeSubcategories) {
                // With subcategories included the short name is shown; without them the full path
                // shows which exact node is filtered.
                refs.categoryName(id)
            } else {
                refs.categoryPathName(id)
            }
            // Removing the category restores includeSubcategories to true, so a later pick starts
            // from the default.
            RemovableChip(
                label = label,
                avatar = refs.avatar(id),
                onRemove = { update { it.copy(categoryId = null, includeSubcategories = true) } },
            )
        }
        // A generic label stands in when the payee is absent from refs.
        params.payeeId?.let { id ->
            RemovableChip(
                label = refs.payeeName(id) ?: "Получатель",
                onRemove = { update { it.copy(payeeId = null) } },
            )
        }
        // Счета: только бюджетные и не архивные
        MenuChip(
            label = refs.accountName(params.accountId) ?: "Бюджетные счета",
            selected = params.accountId != null,
            resetLabel = "Все бюджетные счета",
            items = refs.accountsById.values
                .filter { it.inBudget && !it.archived }
                .sortedBy { it.name.lowercase() }
                .map { it.id to it.name },
        ) { id -> update { it.copy(accountId = id) } }
        // In day mode the tag slot becomes a category menu fed by report.categories. computeOps
        // gathers that list without the category filter, so the current pick never shrinks it.
        if (day != null) {
            // Picking a category here also sets includeSubcategories to true.
            MenuChip(
                label = params.categoryId?.let(refs::categoryName) ?: "Категория",
                selected = params.categoryId != null,
                resetLabel = "Все категории",
                items = data.report.categories.map { id -> id to refs.categoryName(id) },
            ) { id -> update { it.copy(categoryId = id, includeSubcategories = true) } }
        } else {
            // Archived tags are left out of the menu.
            MenuChip(
                label = refs.tagName(params.tagId) ?: "Метки",
                selected = params.tagId != null,
                resetLabel = "Все метки",
                items = refs.tags.filter { !it.archived }.map { it.id to it.name },
            ) { id -> update { it.copy(tagId = id) } }
        }
    }
}

/**
 * Чип-фильтр с выпадающим меню; первый пункт сбрасывает выбор (onPick(null)).
 */
@Composable
private fun <T> MenuChip(
    label: String,
    selected: Boolean,
    resetLabel: String,
    items: List<Pair<T, String>>,
    onPick: (T?) -> Unit,
) {
    // The open state lives only in this composable and starts closed whenever the chip enters
    // composition.
    var expanded by remember { mutableStateOf(false) }
    Box {
        MtFilterChip(
            text = label,
            selected = selected,
            onClick = { expanded = true },
            dropdown = true,
        )
        // Each item closes the menu before calling onPick. The reset item passes null, which the
        // callers treat as clearing that filter.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            DropdownMenuItem(
                text = { Text(resetLabel) },
                onClick = { expanded = false; onPick(null) },
            )
            // Items keep the order the caller supplies.
            items.forEach { (id, name) ->
                DropdownMenuItem(
                    text = { Text(name) },
                    onClick = { expanded = false; onPick(id) },
                )
            }
        }
    }
}

/** Подпись к итогу: число расходов за день или число операций. */
fun opsSummary(count: Int, dayMode: Boolean): String = if (dayMode) {
    "$count " + ruPlural(count, "расход", "расхода", "расходов")
} else {
    "$count " + ruPlural(count, "операция", "операции", "операций")
}

/** Нетто-расход строк: расход прибавляется, возврат и доход вычитаются. */
fun signedFlowsText(flows: List<AnalyticsFlow>, currency: CurrencyCode): String {
    // Sums the minor units of each flow's amount, not its original, and labels the total with the
    // given currency. Example: an expense of 1500, a refund of 300 and income of 200 give 1500 −
    // 300 − 200 = 1000 minor units.
    val net = flows.sumOf {
        when (it.type) {
            FlowType.EXPENSE -> it.amount.amountMinor
            // Refunds and income both reduce the net, so rows with more income than spending give
            // a negative value.
            FlowType.REFUND, FlowType.INCOME -> -it.amount.amountMinor
        }
    }
    return Money(net, currency).netExpenseText()
}
