/*
 * Shows a capital report: a report view model computes the book's capital over CAPITAL_MONTHS
 * months for the selected period, and ReportScaffold lays out the result. The layout has a head
 * with totals, an optional missing-rate plate, a line chart of month-end totals, and rows that
 * break the total into its parts. compositionParts turns the report's composition into CapitalPart
 * rows. PartRow draws each row with a bar scaled against the largest absolute amount. Amounts and
 * dates are formatted through text, number, monthsWord and RuMonths.
 */
package app.moneta.feature.analytics.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.moneta.core.analytics.report.CapitalPoint
import app.moneta.core.analytics.report.CapitalReport
import app.moneta.core.analytics.report.capital
import app.moneta.core.designsystem.chart.AxisLabel
import app.moneta.core.designsystem.chart.LineChart
import app.moneta.core.designsystem.chart.LineSeries
import app.moneta.core.designsystem.chart.ScrubTooltip
import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.formatAmount
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.withCurrencyGlyphs
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.Money
import app.moneta.feature.analytics.navigation.ReportNav
import app.moneta.feature.analytics.navigation.reportViewModel
import app.moneta.feature.analytics.state.ReportData
import app.moneta.feature.analytics.state.RuMonths

import kotlin.math.absoluteValue
import kotlin.math.max

import kotlinx.datetime.yearMonth

/** Number of months the capital report covers. */
private const val CAPITAL_MONTHS = 12

/** "Капитал" — total worth and what it's made of. */
@Composable
fun CapitalScreen(nav: ReportNav) {
    // The compute lambda gets the book and the selected period and ignores the third argument,
    // since the params are Unit.
    val model = reportViewModel(
        key = "capital",
        initialParams = Unit,
        compute = { book, period, _ -> book.capital(period, CAPITAL_MONTHS) },
    )
    // Collection pauses while the lifecycle is below STARTED, so the screen reads the latest state
    // when it resumes.
    val state by model.state.collectAsStateWithLifecycle()
    ReportScaffold(
        title = "Капитал",
        state = state,
        onBack = nav.back,
        onPeriodChange = model::setPeriod,
        verticalSpacing = 6.dp,
        content = { data ->
            if (data.book.isEmpty && data.report.points.all { it.total.amountMinor == 0L }) {
                // The empty note appears only when the book is empty and every point totals zero;
                // a non-empty book whose totals are all zero still gets the full layout.
                item { NoOperationsNote(nav) }
            } else {
                val report = data.report
                // The head, chart and section title use fixed item keys, while the warning plate
                // and part rows are keyed by position.
                item("head") { CapitalHead(data) }
                if (report.warnings.isNotEmpty()) {
                    // The plate only receives the number of warnings, not their contents.
                    item { MissingRatePlate(report.warnings.size) }
                }
                item("chart") { CapitalChart(report) }
                item("parts-head") {
                    Text(
                        "ИЗ ЧЕГО СКЛАДЫВАЕТСЯ",
                        color = MonetaTheme.colors.onSurfaceVariant,
                        style = MonetaTheme.typography.labelSmall,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
                val parts = compositionParts(data)
                // Falls back to 1 when there are no parts or all are zero, so the fractions below
                // never divide by zero. With parts of 500, −2000 and 1000 the maximum is 2000,
                // giving fractions 0.25, 1.0 and 0.5.
                val maxValue = parts.maxOfOrNull { it.amount.amountMinor.absoluteValue }
                    ?.takeIf { it > 0 } ?: 1L
                for (part in parts) {
                    item {
                        // The absolute value lets a negative part, such as net debt, get a bar
                        // sized like a positive one; PartRow marks it by colour instead.
                        PartRow(part, fraction = part.amount.amountMinor.absoluteValue.toFloat() / maxValue)
                    }
                }
                item {
                    Text(
                        "Бюджетные счета не принадлежат вам — пока не перепланированы. " +
                            "Долги — предельный случай: согнутые напополам. Мне должны считают, " +
                            "я должен вычитают.",
                        color = MonetaTheme.colors.onSurfaceVariant,
                        style = MonetaTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }
        },
    )
}

@Composable
private fun CapitalHead(data: ReportData<CapitalReport>) {
    val report = data.report
    // Says "today" when the report date matches today; otherwise it names the day.
    val asOf = if (report.asOf == data.today) {
        "Все счета и долги на сегодня"
    } else {
        "Все счета и долги на ${RuMonths.day(report.asOf)}"
    }
    // The total uses an automatic sign, while both changes in the note use explicit signs so
    // growth shows a plus.
    MoneyHero(
        label = asOf,
        amount = text(report.total, AmountSign.Auto),
        note = buildString {
            append(text(report.changeSinceMonthStart, AmountSign.Explicit))
            append(" с начала ${RuMonths.genitive(report.asOf.yearMonth)}")
            append(" · ")
            append(text(report.changeOverWindow, AmountSign.Explicit))
            // The window length is the number of points the report returned, which can differ from
            // CAPITAL_MONTHS, and monthsWord picks the matching word form.
            append(" за ${report.points.size} ${monthsWord(report.points.size)}")
        },
    )
}

@Composable
private fun CapitalChart(report: CapitalReport) {
    val points = report.points
    val values = points.map { it.total.whole() }
    // values.min() and points.first() below need at least one point.
    val minValue = values.min()
    // One eighth of the value range, at least 1. Values from 1000 to 9000 give a step of 1000, so
    // yMin becomes 0 rather than going below zero.
    val layerStep = ((values.max() - minValue) / 8).coerceAtLeast(1L)
    val last = points.lastIndex
    // Spreads up to four labels across the axis. With 12 points (last = 11) this gives 0, 3, 7,
    // 11. With one point it gives 0, 1, 0, 0, which distinct reduces to [0, 1] and the filter to
    // [0].
    val indices = listOf(0, last / 4 + 1, 2 * last / 3, last)
        .distinct()
        .filter { it in points.indices }

    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier.padding(top = 6.dp),
    ) {
        LineChart(
            series = listOf(
                LineSeries(
                    values = values,
                    color = MonetaTheme.colors.primary,
                    fill = true,
                ),
            ),
            contentDescription = "Капитал с ${RuMonths.lowerNominative(points.first().month)} " +
                "${points.first().month.year} по ${RuMonths.lowerNominative(points.last().month)} " +
                "${points.last().month.year}: от ${text(points.first().total, AmountSign.Auto)} " +
                "до ${text(points.last().total, AmountSign.Auto)}",
            xLabels = indices.map { index ->
                val month = points[index].month
                // Only the first label carries the year.
                AxisLabel(
                    index = index,
                    text = if (index == 0) RuMonths.short(month) + " ${month.year}"
                    else RuMonths.short(month),
                )
            },
            height = 196.dp,
            // The scale starts one step below the lowest value, but not below zero while that value is non-negative.
            yMin = if (minValue >= 0) max(0L, minValue - layerStep) else minValue - layerStep,
            tooltip = { index ->
                ScrubTooltip(
                    title = RuMonths.day(points[index].date),
                    lines = pointLines(points[index]),
                )
            },
            pointDescription = { index ->
                buildString {
                    // The spoken description repeats the tooltip lines after the day, separated by
                    // commas.
                    append(RuMonths.day(points[index].date))
                    for (line in pointLines(points[index])) append(", ").append(line)
                }
            },
        )
        Text(
            "Палец на графике — капитал на конец месяца.",
            color = MonetaTheme.colors.onSurfaceVariant,
            style = MonetaTheme.typography.bodySmall,
        )
    }
}

/** `[сумма, прирост к предыдущей точке]` for one month-end point. */
private fun pointLines(point: CapitalPoint): List<String> {
    // The monthly change goes through number rather than text and always carries an explicit sign.
    return listOf(
        text(point.total, AmountSign.Auto),
        number(point.change, AmountSign.Explicit) + " за месяц",
    )
}

/** Composition rows: budget accounts, off-budget accounts, debts and loans. */
private fun compositionParts(data: ReportData<CapitalReport>): List<CapitalPart> {
    // Rows come in a fixed order: the budget total, off-budget accounts by amount, net debts, then
    // loans in composition order.
    val composition = data.report.composition
    val main = data.book.mainCurrency
    val refs = data.refs
    val parts = mutableListOf<CapitalPart>()

    // The budget row appears only when there is at least one budget account, and its note shows
    // the count.
    if (composition.budgetAccounts.count > 0) {
        parts += CapitalPart(
            name = "Бюджетные счета",
            note = "· ${composition.budgetAccounts.count}",
            amount = composition.budgetAccounts.amount,
            sign = AmountSign.Auto,
        )
    }
    // Sorting by signed minor amount puts the largest positive balances first and any negative
    // ones last.
    for (part in composition.offBudget.sortedByDescending { it.amount.amountMinor }) {
        // Falls back to a generic "Счёт" name when refs has no name for the account.
        parts += CapitalPart(
            name = refs.accountName(part.accountId) ?: "Счёт",
            note = ownNote(main, part.balance),
            amount = part.amount,
            sign = AmountSign.Auto,
        )
    }
    // Debts are skipped only when the net is exactly zero; an explicit sign shows which way the
    // balance leans.
    if (composition.debts.amountMinor != 0L) {
        parts += CapitalPart(
            name = "Долги",
            note = "· мне должны − я должен",
            amount = composition.debts,
            sign = AmountSign.Explicit,
        )
    }
    for (part in composition.loans) {
        // A loan in the main currency has no own-currency note, so it gets the "кредит" label
        // instead.
        parts += CapitalPart(
            name = refs.accountName(part.accountId) ?: "Кредит",
            note = ownNote(main, part.balance) ?: "· кредит",
            amount = part.amount,
            sign = AmountSign.Auto,
        )
    }
    return parts
}

/** Note with the balance in its own currency, or null when that is the main currency. */
private fun ownNote(main: CurrencyCode, balance: Money): String? {
    // Returning null for the main currency leaves the row with just its name, since the converted
    // amount already shows.
    if (balance.currency == main) return null
    return "· ${formatAmount(balance, AmountSign.Auto)}"
}

@Composable
private fun PartRow(part: CapitalPart, fraction: Float) {
    val colors = MonetaTheme.colors
    // The sign of the amount decides the bar's colour and opacity.
    val negative = part.amount.amountMinor < 0
    // Only the end corners are rounded, so both the track and the bar stay flat at the start.
    val shape = RoundedCornerShape(topEnd = 3.dp, bottomEnd = 3.dp)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the name take all width left after the amount, so long names wrap
            // instead of pushing the amount off the row.
            Text(
                text = buildAnnotatedString {
                    append(part.name)
                    part.note?.let {
                        withStyle(
                            SpanStyle(
                                color = colors.onSurfaceVariant,
                                fontSize = 12.sp,
                            ),
                        ) { append(" $it") }
                    }
                },
                color = colors.onSurface,
                style = MonetaTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f),
            )
            // The amount never wraps and stays on one line, with currency glyphs substituted into
            // the formatted text.
            Text(
                withCurrencyGlyphs(text(part.amount, part.sign)),
                color = colors.onSurface,
                softWrap = false,
                maxLines = 1,
                style = MonetaTheme.amountTypography.medium
                    .copy(fontSize = 15.sp, lineHeight = 22.sp),
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(shape)
                .background(colors.surfaceContainerHighest),
        ) {
            // The width is clamped to between 1.5% and 100% of the track, so a fraction of 0.004
            // still draws a 1.5% sliver. Alpha comes before the background, so the background is
            // faded: 0.35 for negative rows, 0.7 otherwise.
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction.coerceIn(0.015f, 1f))
                    .fillMaxHeight()
                    .clip(shape)
                    .alpha(if (negative) 0.35f else 0.7f)
                    .background(if (negative) colors.onSurfaceVariant else colors.primary),
            )
        }
    }
}
