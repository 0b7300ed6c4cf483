/*
 * Renders the budget plan-versus-fact report as a matrix of spent shares, with one row per
 * envelope and one column per month. A report view model keyed "plan-fact" computes the report
 * from the book and the selected period through planFact. Its collected state feeds
 * ReportScaffold, whose list content emits items in a fixed order: caption, month header, stable
 * overspenders each followed by a note, the remaining envelopes, then a totals row. Every row
 * formats its cells through matrixCell, and each envelope row opens the pace route for its
 * category.
 */
package app.moneta.feature.analytics.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.moneta.core.analytics.report.EnvelopePlanFact
import app.moneta.core.analytics.report.PlanFactCell
import app.moneta.core.analytics.report.PlanFactReport
import app.moneta.core.analytics.report.planFact
import app.moneta.core.designsystem.component.BudgetMatrixCell
import app.moneta.core.designsystem.component.BudgetMatrixHeader
import app.moneta.core.designsystem.component.BudgetMatrixRow
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.withCurrencyGlyphs
import app.moneta.core.navigation.AnalyticsPaceRoute
import app.moneta.feature.analytics.navigation.ReportNav
import app.moneta.feature.analytics.navigation.reportViewModel
import app.moneta.feature.analytics.state.AnalyticsRefs
import app.moneta.feature.analytics.state.RuMonths

import kotlin.math.roundToInt

@Composable
fun PlanFactScreen(nav: ReportNav) {
    val model = reportViewModel<Unit, PlanFactReport>("plan-fact", Unit) { book, period, _ ->
        book.planFact(period)
    }
    val state by model.state.collectAsStateWithLifecycle()
    ReportScaffold(title = "Бюджет: план и факт", state = state, onBack = nav.back, onPeriodChange = model::setPeriod) { data ->
        val report = data.report
        // A report that is not Ready gets only the empty-state note and returns early, so no
        // header, rows or totals are built.
        if (report !is PlanFactReport.Ready) {
            item { ReportEmptyState("Нет активной книги.") }
            return@ReportScaffold
        }
        // Only the last totals column is checked. When it is partial, the caption gains that
        // month's name and the text throughDayText builds from today's date.
        val partial = report.totals.lastOrNull()?.takeIf { it.isPartial }
        item {
            Text(
                text = "Доля распределённого, которую потратили: больше 100 % — перерасход." +
                    partial?.let { " ${RuMonths.nominative(it.month)} — ${throughDayText(data.today)}." }.orEmpty(),
                modifier = Modifier.padding(bottom = 8.dp),
                color = MonetaTheme.colors.onSurfaceVariant,
                style = MonetaTheme.typography.bodySmall,
            )
        }

        item {
            BudgetMatrixHeader(months = report.months.map { RuMonths.short(it) })
        }

        // partition keeps report order within each group: envelopes flagged isStableOverspending
        // go first, and all others go to healthy.
        val (overspending, healthy) = report.envelopes.partition { it.isStableOverspending }
        if (overspending.isNotEmpty()) {
            item {
                ReportSectionHeader(
                    title = overspendingTitle(overspending.map { it.overspentMonths }, report.months.size),
                    icon = "error",
                    color = MonetaTheme.extendedColors.budgetOver,
                )
            }
            overspending.forEach { fact ->
                item {
                    EnvelopeRow(fact = fact, refs = data.refs) { openEnvelope(nav, fact) }
                }
                item {
                    Text(
                        text = overspendingNote(fact).withCurrencyGlyphs(),
                        modifier = Modifier.padding(start = 36.dp, bottom = 4.dp),
                        color = MonetaTheme.colors.onSurfaceVariant,
                        style = MonetaTheme.typography.bodySmall,
                    )
                }
            }
            // This header is emitted only after an overspending section. Without overspenders,
            // healthy rows follow the month header with no section title.
            if (healthy.isNotEmpty()) {
                item {
                    ReportSectionHeader(title = "Остальные бюджеты")
                }
            }
        }
        healthy.forEach { fact ->
            item {
                EnvelopeRow(fact = fact, refs = data.refs) { openEnvelope(nav, fact) }
            }
        }
        item {
            // The totals row is always shown, even when there are no envelopes, and each of its
            // cells is formatted by matrixCell.
            BudgetMatrixRow(label = "Всего", cells = report.totals.map { matrixCell(it) }, isTotal = true)
        }
    }
}

/** Пустое состояние плана и факта, пока бюджет не начат. */
@Composable
private fun ReportEmptyState(title: String) {
    CenteredNote(
        icon = "account_balance_wallet",
        title = title,
        text = "План и факт появятся, когда на вкладке «Бюджет» будут распределены деньги по конвертам.",
    )
}

private fun openEnvelope(nav: ReportNav, fact: EnvelopePlanFact) {
    // The route carries the category id's value as a string.
    nav.open(AnalyticsPaceRoute(categoryId = fact.categoryId.value.toString()))
}

/**
 * Label and avatar are looked up in refs by the envelope's category id.
 */
@Composable
private fun EnvelopeRow(fact: EnvelopePlanFact, refs: AnalyticsRefs, onClick: () -> Unit) {
    BudgetMatrixRow(
        label = refs.categoryName(fact.categoryId),
        cells = fact.cells.map { matrixCell(it) },
        avatar = refs.avatar(fact.categoryId),
        onClick = onClick,
    )
}

/**
 * A null spentRatio yields a null cell. Over needs both a ratio above 1 and a rounded percent
 * above 100. For example, a ratio of 1.004 shows "100 %" and is not marked over, while 1.006
 * rounds to 101 and is marked over. The text puts a non-breaking space before the percent sign.
 */
fun matrixCell(cell: PlanFactCell): BudgetMatrixCell? {
    val ratio = cell.spentRatio ?: return null
    val percent = (ratio * 100).roundToInt()
    return BudgetMatrixCell(
        text = "$percent\u00A0%",
        fraction = ratio.toFloat(),
        over = ratio > 1.0 && percent > 100,
        partial = cell.isPartial,
    )
}

/**
 * A positive last allocation is quoted through number(). A zero or negative amountMinor takes the
 * "not allocated" wording instead. Both branches append the average spent, formatted by text().
 */
internal fun overspendingNote(envelope: EnvelopePlanFact): String {
    val spent = "тратится в среднем ${envelope.averageSpent.text()}"
    return if (envelope.allocatedLast.amountMinor > 0L) {
        "Распределено ${envelope.allocatedLast.number()}, $spent"
    } else {
        "Сейчас не распределено, $spent"
    }
}
