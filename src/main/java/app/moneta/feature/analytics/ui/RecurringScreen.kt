/*
 * Builds the screen that lists recurring payment patterns found in the user's book, using a report
 * view model that computes `book.recurring()` and is collected as lifecycle-aware state. Once the
 * report is ready, `ReportScaffold` fills a lazy list in this order: a yearly-total head, one
 * section per pattern group, then a section of hidden patterns that can be restored. Tapping a row
 * stores only that pattern's key in `chosen`. After the list is built, the key is looked up again
 * in the current ready report to open `PatternSheet`. Every sheet action clears `chosen` first,
 * then hides the pattern, opens an operation or opens the regular-payment form.
 */
package app.moneta.feature.analytics.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.moneta.core.analytics.report.RecurringPattern
import app.moneta.core.analytics.report.RecurringReport
import app.moneta.core.analytics.report.recurring
import app.moneta.core.designsystem.component.ButtonVariant
import app.moneta.core.designsystem.component.MtButton
import app.moneta.core.designsystem.component.CategoryAvatar
import app.moneta.core.designsystem.component.DialogSystemBars
import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.formatAmount
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.designsystem.theme.withCurrencyGlyphs
import app.moneta.core.model.money.Money
import app.moneta.core.model.recurring.RecurringPatternKey
import app.moneta.core.navigation.OperationEditorRoute
import app.moneta.core.navigation.RecurringFormRoute
import app.moneta.feature.analytics.navigation.ReportNav
import app.moneta.feature.analytics.navigation.reportViewModel
import app.moneta.feature.analytics.state.AnalyticsRefs
import app.moneta.feature.analytics.state.ReportData
import app.moneta.feature.analytics.state.ReportState

/**
 * How many of the newest payments the sheet lists one by one; older ones fold into a single
 * summary line, so 7 occurrences give 4 rows plus "and 3 more".
 */
private const val SHOWN_PAYMENTS = 4

@Composable
fun RecurringScreen(nav: ReportNav) {
    // The report is registered under the "recurring" name with no extra argument; the builder
    // lambda ignores its second and third parameters and derives the report from the book alone.
    val model = reportViewModel("recurring", Unit) { book, _, _ -> book.recurring() }
    // State is collected only while the lifecycle is at least started, so an off-screen screen
    // does not keep collecting.
    val state by model.state.collectAsStateWithLifecycle()
    // Key of the pattern whose sheet is open.
    var chosen by remember { mutableStateOf<RecurringPatternKey?>(null) }
    // The content lambda runs only with ready data and adds lazy list items through `item`; the
    // null argument is passed as is.
    ReportScaffold("Повторяющиеся платежи", state, nav.back, null) { data ->
        val report = data.report
        // An empty book shows only the no-operations note, and the hidden section below is skipped
        // as well, because it sits in the else branch.
        if (data.book.isEmpty) {
            item { NoOperationsNote(nav) }
        } else {
            when {
                // When the book has operations but nothing repeats, the note text depends on how
                // many full months of history exist; the hidden section is still shown after it.
                report.patterns.isEmpty() -> {
                    item {
                        CenteredNote(
                            icon = "event_repeat",
                            title = "Пока не видно повторов",
                            text = noRecurringText(data.book.fullMonthsOfHistory),
                        )
                    }
                }
                else -> {
                    // Every item gets an explicit key, and lazy lists require keys to be unique
                    // across the whole list.
                    item(key = "head") { RecurringHead(data) }
                    // Each group gets a header showing its row count, for example "Subscriptions ·
                    // 3", followed by its rows in the order `groupRecurring` returns them.
                    groupRecurring(report.patterns).forEach { (group, rows) ->
                        item(key = "group-${group.name}") {
                            ReportSectionHeader(title = "${group.title} · ${rows.size}", icon = group.icon)
                        }
                        for (pattern in rows) {
                            // The item key joins the pattern key with its first date.
                            item(key = pattern.key.value + pattern.firstDate) {
                                // Only the key is stored, so the sheet below always reads the
                                // pattern from the latest report rather than from a captured copy.
                                PatternRow(pattern, data) { chosen = pattern.key }
                            }
                        }
                    }
                }
            }
            // Hidden patterns are listed whenever any exist, even when no visible patterns remain.
            if (report.hidden.isNotEmpty()) {
                item(key = "hidden") {
                    ReportSectionHeader(title = "Скрытые · ${report.hidden.size}", icon = "visibility_off")
                }
                for (pattern in report.hidden) {
                    // The "hidden-" prefix keeps these keys from clashing with the visible-item
                    // keys built the same way.
                    item(key = "hidden-${pattern.key.value}${pattern.firstDate}") {
                        // Restoring goes straight to the model; the row disappears once the model
                        // publishes a new report in which the pattern is no longer hidden.
                        HiddenRow(pattern, data.refs) { model.unhidePattern(pattern.key) }
                    }
                }
            }
        }
    }
    // The sheet is shown only while the chosen pattern is still in the ready report.
    val data = (state as? ReportState.Ready<RecurringReport>)?.data
    // If the state is not ready or the chosen key is no longer among the visible patterns (for
    // example right after hiding), `open` is null and no sheet is drawn; `chosen` itself is not
    // reset here.
    val open = chosen?.let { key -> data?.report?.patterns?.firstOrNull { it.key == key } }
    if (data != null && open != null) {
        // Each callback sets `chosen` to null before acting, so the sheet leaves the composition
        // on the next recomposition.
        PatternSheet(
            pattern = open,
            data = data,
            onDismiss = { chosen = null },
            onOpenOperation = { id ->
                chosen = null
                nav.open(OperationEditorRoute(operationId = id))
            },
            onHide = {
                chosen = null
                model.hidePattern(open.key)
            },
            onMakeRegular = {
                chosen = null
                nav.open(makeRegularRoute(open))
            },
        )
    }
}

/** Route to the regular-payment form, prefilled from the latest occurrence and the detected period unit. */
fun makeRegularRoute(pattern: RecurringPattern): RecurringFormRoute =
    RecurringFormRoute(
        fromOperationId = pattern.occurrences.maxBy { it.date }.operationId.value.toString(),
        unit = pattern.prefill.rule.unit.name,
        step = 1,
    )

/** Pattern title: category / comment, unless the comment just repeats the category name. */
fun patternTitle(pattern: RecurringPattern, refs: AnalyticsRefs): String {
    // The short category name is used only for comparison and for the combined "category /
    // comment" form.
    val category = refs.categoryName(pattern.categoryId)
    // A comment that equals the category name ignoring case is dropped: with category "Phone", the
    // comment "phone" is ignored, while "Mobile" gives "Phone / Mobile".
    val comment = pattern.comment?.takeIf { !it.equals(category, ignoreCase = true) }
    // Without a distinct comment, the full category path is shown instead of the short name.
    return if (comment != null) "$category / $comment" else refs.categoryPathName(pattern.categoryId)
}

/** Head: yearly total of the patterns not yet set up as regulars, or of all of them when every one is. */
@Composable
private fun RecurringHead(data: ReportData<RecurringReport>) {
    val patterns = data.report.patterns
    // Patterns already set up as regular payments are excluded here; the head total counts only
    // these waiting ones unless the list is empty.
    val waiting = patterns.filter { !it.isRegular }
    // Yearly sums built by `annual` are labelled with the book's main currency.
    val currency = data.book.mainCurrency

    // Per-pattern yearly cost comes from the model; patterns without one add nothing.
    fun annual(list: List<RecurringPattern>): Money =
        Money(list.sumOf { it.annualCost?.amountMinor ?: 0L }, currency)

    // `depth` is empty when the report has no history start; otherwise it starts with " · " so it
    // can be appended directly to `context`.
    val depth = data.report.historyStart
        ?.let { start -> " · по истории с ${monthSinceText(start, data.today)}" }
        .orEmpty()
    // Used only in the else branch; the yearly costs 1200.00, unknown and 300.00 add up to 150000
    // minor units, that is 1500.00.
    val context = "Всего повторяющихся ${patterns.size} · ${annual(patterns).text()} в год$depth"
    // When every pattern is regular, the subtitle is the history text with its leading separator
    // removed, or null when there is no history start.
    if (waiting.isEmpty()) {
        MoneyHero(
            "Все заведены регулярными · ${patterns.size}",
            annual(patterns).text(),
            depth.removePrefix(" · ").ifEmpty { null },
            suffix = "в год",
        )
    } else {
        // When some patterns are still waiting, the big number is their yearly total, and the
        // subtitle gives the count and total for all patterns.
        MoneyHero(
            "Не заведены регулярными · ${waiting.size}",
            annual(waiting).text(),
            context,
            suffix = "в год",
        )
    }
}

/**
 * Pattern row: title with the yearly cost, then the period and amount (with a mark for regulars)
 * and, if there is one, a note on the right that stands out when the price has changed.
 */
@Composable
private fun PatternRow(pattern: RecurringPattern, data: ReportData<RecurringReport>, onClick: () -> Unit) {
    val colors = MonetaTheme.colors
    val types = MonetaTheme.typography
    val avatar = data.refs.avatar(pattern.categoryId)
    // May be null, in which case the right-hand note is not drawn at all.
    val note = recurringNoteText(pattern, mainCurrency = data.book.mainCurrency, today = data.today)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CategoryAvatar(icon = avatar.icon, color = avatar.color, size = 36.dp, iconSize = 20.dp)
        // The weight lets the text column take the width left beside the avatar.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.space3), verticalAlignment = Alignment.CenterVertically) {
                // The title takes the remaining width and is cut with an ellipsis, so the yearly
                // cost beside it is never wrapped or squeezed.
                Text(
                    patternTitle(pattern, data.refs),
                    style = types.bodyMedium.copy(fontWeight = FontWeight.Medium),
                    color = colors.onSurface,
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Yearly cost, or a dash when it is unknown.
                Text(
                    (pattern.annualCost?.text() ?: "—").withCurrencyGlyphs(),
                    style = MonetaTheme.amountTypography.medium.copy(fontSize = 15.sp, lineHeight = 22.sp),
                    color = colors.onSurface,
                    softWrap = false,
                    maxLines = 1,
                )
            }
            // The second line holds the period and amount on the left and the optional note on the
            // right.
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weighted inner row gives the note only the width it needs, and the period
                // text is ellipsized first.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        recurrenceAmountText(pattern).withCurrencyGlyphs(),
                        style = types.bodySmall,
                        color = colors.onSurfaceVariant,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // The icon carries a content description, so screen readers announce that the
                    // pattern is already a regular payment.
                    if (pattern.isRegular) {
                        MtIcon(
                            name = "event_repeat",
                            contentDescription = "уже регулярная",
                            size = 14.dp,
                            tint = MonetaTheme.extendedColors.planned,
                        )
                    }
                }
                if (note != null) {
                    // A price change both bolds the note and darkens its colour, so the row stands
                    // out from unchanged ones.
                    val priceChanged = pattern.priceChange != null
                    Text(
                        note.withCurrencyGlyphs(),
                        style = types.bodySmall.copy(
                            fontFeatureSettings = "tnum",
                            fontWeight = if (priceChanged) FontWeight.SemiBold else FontWeight.Normal,
                        ),
                        color = if (priceChanged) colors.onSurface else colors.onSurfaceVariant,
                        textAlign = TextAlign.End,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/** A hidden pattern: muted title and amount, with a button that brings it back. */
@Composable
private fun HiddenRow(pattern: RecurringPattern, refs: AnalyticsRefs, onRestore: () -> Unit) {
    // Hidden rows use only the muted variant colour and have no avatar or yearly cost.
    val colors = MonetaTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                patternTitle(pattern, refs),
                style = MonetaTheme.typography.bodyMedium,
                color = colors.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                recurrenceAmountText(pattern).withCurrencyGlyphs(),
                style = MonetaTheme.typography.bodySmall,
                color = colors.onSurfaceVariant,
            )
        }
        // Restoring is the row's only action; the row itself is not clickable.
        MtButton(text = "Вернуть", variant = ButtonVariant.Text, onClick = onRestore)
    }
}

/** Pattern details: category, period and account, cost tiles, recent payments and the actions. */
@Composable
private fun PatternSheet(
    pattern: RecurringPattern,
    data: ReportData<RecurringReport>,
    onDismiss: () -> Unit,
    onOpenOperation: (String) -> Unit,
    onHide: () -> Unit,
    onMakeRegular: () -> Unit,
) {
    val colors = MonetaTheme.colors
    val types = MonetaTheme.typography
    val refs = data.refs
    // Dismissing by swipe or scrim tap calls `onDismiss`, which clears `chosen` in the caller.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = MtShapes.sheet,
        containerColor = colors.surfaceContainerLow,
        scrimColor = colors.scrim,
    ) {
        DialogSystemBars()
        // Navigation-bar padding keeps the buttons above the system navigation bar inside the
        // sheet.
        Column(
            modifier = Modifier.navigationBarsPadding().padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.space3), verticalAlignment = Alignment.CenterVertically) {
                val avatar = refs.avatar(pattern.categoryId)
                CategoryAvatar(icon = avatar.icon, color = avatar.color, size = 40.dp, iconSize = 24.dp)
                Column(modifier = Modifier.weight(1f)) {
                    Text(refs.categoryPathName(pattern.categoryId), style = types.titleMedium, color = colors.onSurface)
                    // Parts that are null are dropped before joining, so a pattern without a
                    // comment shows only period and account; a comment is wrapped in guillemets.
                    Text(
                        listOfNotNull(
                            recurrenceDetailText(pattern),
                            refs.accountName(pattern.accountId),
                            pattern.comment?.let { "«$it»" },
                        ).joinToString(" · "),
                        style = types.bodySmall,
                        color = colors.onSurfaceVariant,
                    )
                }
            }
            // The payment itself, the cost per year and, if the price went up, its change.
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.space2), verticalAlignment = Alignment.Top) {
                // The last payment amount is shown without a sign, unlike the payment list below,
                // which uses a minus.
                Tile(label = "платёж", value = formatAmount(pattern.lastAmount, sign = AmountSign.None), modifier = Modifier.weight(1f))
                // Without a known yearly figure the tile says there is no rate.
                val yearCost = pattern.annualCost?.let { "≈ ${it.text()}" } ?: "нет курса"
                Tile(label = "в год", value = yearCost, modifier = Modifier.weight(1f))
                // The third tile appears only when a price change exists, so the weighted tiles
                // share the row in halves or thirds.
                pattern.priceChange?.let { change ->
                    Tile(label = "подорожала", value = signedPercentText(change.ratio), modifier = Modifier.weight(1f))
                }
            }
            // Tapping a payment passes the operation id up, which closes the sheet and opens the
            // operation editor.
            Payments(pattern = pattern, data = data, onOpen = onOpenOperation)
            // The explanation text depends on the pattern's period and on whether a comment took
            // part in matching.
            Text(
                recurringHowText(pattern.period, hasComment = pattern.comment != null),
                style = types.bodySmall,
                color = colors.onSurfaceVariant,
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // Hiding is always offered; the make-regular button appears only for patterns that
                // are not regular yet.
                MtButton(text = "Не повторяется", variant = ButtonVariant.Text, onClick = onHide)
                if (!pattern.isRegular) {
                    MtButton(
                        text = "Сделать регулярной",
                        icon = "event_repeat",
                        onClick = onMakeRegular,
                    )
                }
            }
        }
    }
}

/**
 * A small rounded card with a muted label above a single-line value, centred; currency glyphs are
 * applied to the value here.
 */
@Composable
private fun Tile(label: String, value: String, modifier: Modifier) {
    val colors = MonetaTheme.colors
    // Background is applied before padding, so the 8 dp padding falls inside the coloured shape.
    Column(
        modifier = modifier.background(colors.surfaceContainerHigh, MtShapes.md).padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(label, style = MonetaTheme.typography.bodySmall, color = colors.onSurfaceVariant)
        Text(value.withCurrencyGlyphs(), style = MonetaTheme.typography.titleSmall, color = colors.onSurface, softWrap = false, maxLines = 1)
    }
}

/**
 * Recent payments, newest first; tapping one opens its operation.
 * The rest are summed up in a single line with the month they started.
 */
@Composable
private fun Payments(
    pattern: RecurringPattern,
    data: ReportData<RecurringReport>,
    onOpen: (String) -> Unit,
) {
    val colors = MonetaTheme.colors
    val types = MonetaTheme.typography
    // The full list is sorted newest first, and only its first entries are displayed.
    val shown = pattern.occurrences.sortedByDescending { it.date }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        Text("Платежи", style = types.labelMedium, color = colors.onSurfaceVariant)
        // Only the first `SHOWN_PAYMENTS` entries are drawn, but comparisons use the full sorted
        // list.
        shown.take(SHOWN_PAYMENTS).forEachIndexed { index, occurrence ->
            val previous = shown.getOrNull(index + 1)
            Row(
                modifier = Modifier.fillMaxWidth().clickable(role = Role.Button) { onOpen(occurrence.operationId.value.toString()) },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weighted date text pushes the amounts to the right edge of the row.
                Text(
                    dayText(occurrence.date, today = data.today),
                    style = types.bodyMedium,
                    color = colors.onSurface,
                    modifier = Modifier.weight(1f),
                )
                // The list is newest first, so the next entry is the earlier payment.
                if (previous != null && previous.amount != occurrence.amount) {
                    // Shows the earlier payment's exact number when it differs, so a change from
                    // 299 to 349 reads "было 299" before the new amount.
                    Text(
                        "было ${previous.amount.exactNumber()} ",
                        style = types.bodySmall,
                        color = colors.onSurfaceVariant,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
                // Each amount is shown with a minus sign and tabular digits, so the amounts line
                // up down the column.
                Text(
                    formatAmount(occurrence.amount, sign = AmountSign.Minus).withCurrencyGlyphs(),
                    style = types.bodyMedium.copy(fontFeatureSettings = "tnum"),
                    color = colors.onSurface,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
        // For 6 payments this gives 2; with 4 or fewer it is zero or negative and no summary is
        // drawn.
        val hidden = shown.size - SHOWN_PAYMENTS
        if (hidden > 0) {
            // The summary names the month of the pattern's first occurrence, not the month of the
            // oldest hidden row.
            Text(
                "и ещё $hidden с ${monthSinceText(date = pattern.firstDate, today = data.today)}",
                style = types.bodyMedium,
                color = colors.onSurfaceVariant,
            )
        }
    }
}
