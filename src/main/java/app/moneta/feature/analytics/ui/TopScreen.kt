/*
 * Shows the largest operations of a chosen period as a ranked, tappable list with a one-line
 * summary above it. TopScreen gets a report view model keyed "top" whose loader passes the period,
 * the current TopParams and TOP_LIMIT to book.top. The segmented button and the switch write new
 * params through updateParams, and the screen reads state and params back as flows. topSummary
 * builds the caption, TopRow draws one ranked operation, topRowSubtitle builds that row's second
 * line, and tapping a row opens the operation editor by the operation's id.
 */
package app.moneta.feature.analytics.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.moneta.core.analytics.AnalyticsPeriod
import app.moneta.core.analytics.FlowType
import app.moneta.core.analytics.report.TopKind
import app.moneta.core.analytics.report.TopOperation
import app.moneta.core.analytics.report.TopReport
import app.moneta.core.analytics.report.top
import app.moneta.core.designsystem.component.CategoryAvatar
import app.moneta.core.designsystem.component.MtSegmentedButton
import app.moneta.core.designsystem.component.SwitchRow
import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.ruPlural
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.navigation.OperationEditorRoute
import app.moneta.feature.analytics.navigation.ReportNav
import app.moneta.feature.analytics.navigation.reportViewModel
import app.moneta.feature.analytics.state.AnalyticsRefs
import app.moneta.feature.analytics.state.ReportData
import app.moneta.feature.analytics.state.RuMonths

/** «Крупнейшие операции» — топ-10 операций. */
@Composable
fun TopScreen(nav: ReportNav) {
    // The loader gets the book, the period and the current params, and passes kind and
    // excludeRecurring straight to top with the fixed limit of 10.
    val model = reportViewModel(
        key = "top",
        initialParams = TopParams(),
    ) { book, period, params ->
        book.top(period, params.kind, params.excludeRecurring, TOP_LIMIT)
    }
    // Collection follows the lifecycle, so the screen stops reading updates while it is not at
    // least started.
    val state by model.state.collectAsStateWithLifecycle()
    val params by model.params.collectAsStateWithLifecycle()

    ReportScaffold(
        title = "Крупнейшие операции",
        state = state,
        onBack = nav.back,
        onPeriodChange = model::setPeriod,
        belowPeriod = {
            Column(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The selected index is the kind's ordinal and a tap maps the index back through
                // TopKind.entries, so this option list must stay in the same order as the enum's
                // entries.
                MtSegmentedButton(
                    options = listOf("Расходы", "Доходы"),
                    selectedIndex = params.kind.ordinal,
                    onSelect = { index -> model.updateParams { it.copy(kind = TopKind.entries[index]) } },
                )
                // Each toggle copies the params with only excludeRecurring changed, so the chosen
                // kind is kept.
                SwitchRow(
                    title = "Без регулярных",
                    checked = params.excludeRecurring,
                    onCheckedChange = { value -> model.updateParams { it.copy(excludeRecurring = value) } },
                    subtitle = "скрыть аренду, подписки и другие правила",
                )
            }
        },
        content = { data ->
            val report = data.report
            if (report.rows.isEmpty()) {
                // With no rows, the list holds only this note: the title follows the kind, and the
                // text tells whether the recurring filter may be what emptied it.
                item(key = "empty") {
                    CenteredNote(
                        icon = "format_list_numbered",
                        title = if (params.kind == TopKind.INCOMES) "Доходов за период нет" else "Расходов за период нет",
                        text = if (params.excludeRecurring) {
                            "Без регулярных операций список пуст."
                        } else {
                            "Здесь появятся самые крупные операции периода."
                        },
                    )
                }
                // Leaves the content lambda early, so neither the summary nor any rows are added
                // after the empty note.
                return@ReportScaffold
            }
            item(key = "summary") {
                // Shown only when at least one row exists, so topSummary never sees an empty
                // report.
                NumberText(
                    text = topSummary(report, params, data.period),
                    modifier = Modifier.padding(bottom = 4.dp),
                    style = MonetaTheme.typography.bodySmall,
                    color = MonetaTheme.colors.onSurfaceVariant,
                )
            }
            items(report.rows, key = { row -> row.flow.operationId.toString() }) { row ->
                TopRow(row, data) { nav.open(OperationEditorRoute(row.flow.operationId.value.toString())) }
            }
        },
    )
}

/** Подпись над списком; пустое состояние — отдельный `item` выше. */
internal fun topSummary(report: TopReport, params: TopParams, period: AnalyticsPeriod): String {
    // Incomes with 9 rows and the filter off give "Все доходы за период: 9 операций", because
    // fewer rows than the limit means every income was listed; with the filter on, that claim
    // would not hold, so the general form is used.
    val count = report.rows.size
    // Если доходов меньше, чем мест в топе, — перечисляем все.
    if (params.kind == TopKind.INCOMES && count < TOP_LIMIT && !params.excludeRecurring) {
        return "Все доходы за период: $count ${ruPlural(count, "операция", "операции", "операций")}"
    }
    val word = if (params.kind == TopKind.INCOMES) "доходов" else "расходов"
    // Only a Month period gets a month name in the genitive; any other period falls back to " за
    // период".
    val monthName = (period as? AnalyticsPeriod.Month)?.let { " ${RuMonths.genitive(it.month)}" } ?: " за период"
    // When shareText returns null the share clause is empty, giving for example "Топ-10: <sum>,
    // регулярные скрыты".
    val shareClause = (shareText(report.topSum, report.total)?.let { " — $it $word$monthName" }).orEmpty()
    val regular = if (params.excludeRecurring) ", регулярные скрыты" else ""
    return "Топ-$count: ${report.topSum.text()}$shareClause$regular"
}

/** Ряд топа: место, категория, подпись, сумма и доля. */
@Composable
private fun TopRow(operation: TopOperation, data: ReportData<TopReport>, onClick: () -> Unit) {
    val colors = MonetaTheme.colors
    val typography = MonetaTheme.typography
    val flow = operation.flow
    // Icon and color come from the row's category through the shared refs.
    val avatar = data.refs.avatar(flow.categoryId)
    // Any type other than INCOME is drawn as an expense, with a minus sign and the expense color.
    val isIncome = flow.type == FlowType.INCOME
    Row(
        modifier = Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick).padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixed width, end alignment and tabular figures keep ranks 1 to 10 lined up in one
        // column.
        Text(
            text = operation.rank.toString(),
            modifier = Modifier.width(18.dp),
            style = typography.labelMedium.copy(fontFeatureSettings = "tnum"),
            color = colors.onSurfaceVariant,
            textAlign = TextAlign.End,
            maxLines = 1,
        )
        CategoryAvatar(avatar.icon, avatar.color, size = 36.dp, iconSize = 20.dp)
        // The weight gives this column the leftover width, so a long category path is cut with an
        // ellipsis instead of pushing the amount aside.
        Column(Modifier.weight(1f)) {
            Text(
                text = data.refs.categoryPathName(flow.categoryId),
                style = typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                color = colors.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                // The weight leaves room after the subtitle for the recurring mark.
                NumberText(
                    topRowSubtitle(operation, data.refs),
                    Modifier.weight(1f),
                    typography.bodySmall,
                    colors.onSurfaceVariant,
                )
                // The mark appears only when the operation carries a recurring rule.
                if (flow.recurring != null) {
                    MarkLabel("регулярная", icon = "event_repeat")
                }
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            NumberText(
                text = flow.amount.text(if (isIncome) AmountSign.Plus else AmountSign.Minus),
                style = MonetaTheme.amountTypography.small.copy(fontSize = 15.sp),
                color = if (isIncome) MonetaTheme.extendedColors.amountIncome else MonetaTheme.extendedColors.amountExpense,
            )
            // When the share is null, no percent line is drawn under the amount.
            operation.share?.let { share ->
                NumberText(percentText(share), style = typography.bodySmall, color = colors.onSurfaceVariant)
            }
        }
    }
}

/** Вторая строка ряда: дата · сумма в исходной валюте либо получатель или счёт. */
fun topRowSubtitle(row: TopOperation, refs: AnalyticsRefs): String {
    val flow = row.flow
    // When the original currency differs from the amount's, the original amount is shown, so the
    // payee and account are not.
    val counterparty = if (flow.original.currency != flow.amount.currency) {
        flow.original.text()
    } else {
        // Payee name first, falling back to the account name when no payee name is found.
        refs.payeeName(flow.payeeId) ?: refs.accountName(flow.accountId)
    }
    // A null counterparty is dropped, leaving only the date; otherwise it reads "<date> ·
    // <counterparty>".
    return listOfNotNull(RuMonths.shortDay(flow.date), counterparty).joinToString(" · ")
}

/**
 * Passed to the loader as the row count and used by topSummary to decide whether every income is
 * listed.
 */
private const val TOP_LIMIT = 10
