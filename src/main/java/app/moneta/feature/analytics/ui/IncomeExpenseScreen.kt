/*
 * Builds the income and expense analytics screen from a report covering WINDOW_MONTHS months of
 * the chosen period. ReportScaffold hands each loaded ReportData to a list of items: a bar chart
 * of monthly income and expense with a card for the tapped month, then a savings-rate line chart.
 * The two charts scroll horizontally on separate scroll states, and ScrollTogether keeps those
 * states aligned by their distance from the right end. Month titles, tooltips and accessibility
 * descriptions all read the same IncomeExpenseMonth values, so a month's text matches across the
 * bar chart, the card and the line chart.
 */
package app.moneta.feature.analytics.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.moneta.core.analytics.report.IncomeExpenseMonth
import app.moneta.core.analytics.report.IncomeExpenseReport
import app.moneta.core.analytics.report.incomeExpense
import app.moneta.core.designsystem.chart.AxisLabel
import app.moneta.core.designsystem.chart.BarChart
import app.moneta.core.designsystem.chart.BarGroup
import app.moneta.core.designsystem.chart.ChartGuide
import app.moneta.core.designsystem.chart.LineChart
import app.moneta.core.designsystem.chart.LineSeries
import app.moneta.core.designsystem.chart.ScrubTooltip
import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.feature.analytics.navigation.ReportNav
import app.moneta.feature.analytics.navigation.reportViewModel
import app.moneta.feature.analytics.state.ReportData
import app.moneta.feature.analytics.state.RuMonths
import kotlinx.coroutines.launch
import kotlin.math.roundToLong

/** Months that fit without scrolling; beyond it the charts get fixed-width bars and scroll. */
private const val VISIBLE_MONTHS = 6

/** Months the report covers. */
private const val WINDOW_MONTHS = 24

@Composable
fun IncomeExpenseScreen(nav: ReportNav) {
    // The lambda turns the book and the selected period into the report; model.setPeriod below
    // changes that period.
    val model = reportViewModel("income-expense", Unit) { book, period, _ ->
        book.incomeExpense(period, WINDOW_MONTHS)
    }
    val state by model.state.collectAsStateWithLifecycle()
    // Two scroll states that follow each other, so a swipe on either chart moves both.
    val overviewScroll = rememberScrollState(Int.MAX_VALUE)
    val rateScroll = rememberScrollState(Int.MAX_VALUE)
    ScrollTogether(overviewScroll, rateScroll)
    ReportScaffold(
        title = "Доходы и расходы",
        state = state,
        onBack = nav.back,
        onPeriodChange = model::setPeriod,
        verticalSpacing = 8.dp,
    ) { data ->
        if (data.book.isEmpty) {
            // An empty book shows only the note, and the early return skips the warning plate and
            // both charts.
            item { NoOperationsNote(nav) }
            return@ReportScaffold
        }
        // The plate is placed above the charts and gets the number of warnings, not the warnings
        // themselves.
        if (data.book.warnings.isNotEmpty()) item { MissingRatePlate(data.book.warnings.size) }
        item("chart") { MonthsBlock(data, overviewScroll) }
        item("rate") { SavingsRateBlock(data.report, rateScroll) }
    }
}

/**
 * Keeps the two scroll states in step: each one follows the other.
 */
@Composable
private fun ScrollTogether(first: ScrollState, second: ScrollState) {
    // The effect restarts if either state object changes. One direction runs in a child coroutine
    // because collect never returns, so the second call would otherwise never start.
    LaunchedEffect(first, second) {
        launch { follow(leader = first, follower = second) }
        follow(leader = second, follower = first)
    }
}

/**
 * Keeps the follower's gap from its far end equal to the leader's.
 */
private suspend fun follow(leader: ScrollState, follower: ScrollState) {
    // Whether the follower has been aligned once.
    var measured = false
    // The gap is measured from the far end, so charts of different content width line up on their
    // newest months. With leader maxValue 800 and value 500 the gap is 300, and a follower with
    // maxValue 1000 scrolls to 700. snapshotFlow emits only when the triple changes.
    snapshotFlow { Triple(leader.maxValue - leader.value, leader.maxValue, follower.maxValue) }
        .collect { (gap, leaderMax, followerMax) ->
            // One of the charts is not measured yet.
            if (leaderMax == Int.MAX_VALUE || followerMax == Int.MAX_VALUE) return@collect
            // The follower is being dragged: following now would have the two scrolls fight.
            if (follower.isScrollInProgress) return@collect

            // fresh is true for just one emission, the first one where both charts are measured
            // and the follower is not being dragged.
            val fresh = !measured
            measured = true
            // Align once on the first measure, afterwards only while the leader scrolls.
            if (fresh || leader.isScrollInProgress) {
                // When the follower is shorter than the gap the target is negative, and the scroll
                // state clamps it into its range.
                follower.scrollTo(followerMax - gap)
            }
        }
}

/**
 * The tapped bar's index selects the month shown in the card below the chart. The selection starts
 * on the last month, the newest one.
 */
@Composable
private fun MonthsBlock(data: ReportData<IncomeExpenseReport>, scroll: ScrollState) {
    val months = data.report.months
    // Keyed on the period, so a new period starts on its last month again.
    val selected = rememberSaveable(data.period.toString()) { mutableStateOf(months.lastIndex) }
    val colors = MonetaTheme.extendedColors
    // With 24 months this is true. The legend then shows the "раньше" hint, and the bars get a
    // fixed width so the strip scrolls.
    val scrolling = months.size > VISIBLE_MONTHS
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OverviewLegend(
            listOf(
                LegendMark.Swatch(colors.chartIncome) to "доходы",
                LegendMark.Swatch(colors.chartExpense) to "расходы",
            ),
            trailing = "раньше".takeIf { scrolling },
            trailingIcon = "swipe_right",
        )
        // Each group lists income before expense, the same order as the colors list, and passes
        // isPartial so a running month is drawn apart.
        BarChart(
            groups = months.map {
                BarGroup(
                    RuMonths.short(it.month),
                    listOf(whole(it.values.income), whole(it.values.expense)),
                    it.isPartial,
                )
            },
            colors = listOf(colors.chartIncome, colors.chartExpense),
            contentDescription = "Доходы и расходы по месяцам, ${RuMonths.range(months.first().month, months.last().month)}",
            selectedIndex = selected.value,
            onSelect = { selected.value = it },
            height = 186.dp,
            // Fixed-width bars once the months no longer fit, so the strip scrolls.
            groupWidth = 53.dp.takeIf { scrolling },
            scrollState = scroll,
        ) { index ->
            val values = months[index].values
            "${monthTitle(months[index])}: доходы ${values.income.text(AmountSign.Explicit)}, " +
                "расходы ${values.expense.text(AmountSign.Minus)}"
        }
        // getOrNull shows no card when the saved index lies outside the current months. This also
        // covers an empty list, where lastIndex is -1.
        months.getOrNull(selected.value)?.let { MonthCard(it) }
    }
}

/**
 * The card shows the month's income, expense, savings and optional savings transfers. The title
 * notes when the month is still running.
 */
@Composable
private fun MonthCard(month: IncomeExpenseMonth) {
    val colors = MonetaTheme.colors
    val values = month.values
    MoneyCard {
        Text(
            text = if (month.isPartial) "${monthTitle(month)} — месяц ещё идёт" else monthTitle(month),
            color = colors.onSurface,
            style = MonetaTheme.typography.titleSmall,
        )
        MoneyLine(
            "Доходы",
            values.income.text(AmountSign.Explicit),
            amountColor = if (values.income.amountMinor > 0) MonetaTheme.extendedColors.amountIncome else colors.onSurface,
        )
        MoneyLine("Расходы", values.expense.text(AmountSign.Minus))
        // A 1dp rule separates the money in and out from the savings result below it.
        Box(Modifier.fillMaxWidth().height(1.dp).background(colors.outlineVariant))
        // The rate is appended after a middle dot only when the month has one, and orEmpty drops
        // the suffix otherwise.
        MoneyLine("Сбережения${values.savingsRate?.let { " · ${savingsRateText(it)}" }.orEmpty()}", values.savings.text(AmountSign.Explicit), bold = true)
        val transfers = savingsTransfersLine(values.savingsTransfers)
        // The transfers line appears only when savingsTransfersLine returns a label and amount
        // pair.
        if (transfers != null) MoneyLine(transfers.first, transfers.second, small = true)
    }
}

/**
 * Savings as a share of income per month, with the average as a guide line. Draws nothing when no month
 * has a rate.
 */
@Composable
private fun SavingsRateBlock(report: IncomeExpenseReport, scroll: ScrollState) {
    val months = report.months
    // Rates become whole percents, so 0.237 gives 23.7 and then 24. A month without a rate stays
    // null in place, so indexes keep matching months for points, tooltips and descriptions.
    val percents = months.map { it.values.savingsRate?.let { rate -> (rate * 100.0).roundToLong() } }
    // Returning here also guarantees observed is non-empty, so min and max below cannot fail.
    if (percents.none { it != null }) return
    val colors = MonetaTheme.colors
    val averagePercent = report.averageSavingsRate?.let { (it * 100.0).roundToLong() }

    // The axis range covers the monthly rates and the average, rounded out to a 5/10/20/50/100 percent step.
    val observed = (percents.filterNotNull() + listOfNotNull(averagePercent))
    val axisRange = roundChartRange(observed.min(), observed.max(), steps = listOf(5, 10, 20, 50, 100))

    Column(Modifier.padding(top = Spacing.space1), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ChartTitle("Норма сбережений", "(доход − расход) / доход")
        // The series keeps the null months as gaps. todayIndex marks the last point only when the
        // last month has a rate. The fixed 53dp point spacing matches the bar group width, and it
        // is used only when the months no longer fit.
        LineChart(
            series = listOf(LineSeries(values = percents, color = colors.primary)),
            contentDescription = "Норма сбережений по месяцам: от ${observed.min()} до ${observed.max()}\u00A0%" +
                averagePercent?.let { ", в среднем $it\u00A0%" }.orEmpty(),
            xLabels = percents.mapIndexedNotNull { i, p -> p?.let { AxisLabel(i, percentNumberText(it)) } },
            height = 132.dp,
            guides = listOfNotNull(
                averagePercent?.let {
                    // The dashed guide sits at the rounded average and is left out when the report
                    // has no average.
                    ChartGuide(it, colors.onSurfaceVariant, "в среднем ${percentNumberText(it)}", dashed = true)
                },
            ),
            todayIndex = percents.lastIndex.takeIf { percents.last() != null },
            pointSpacing = 53.dp.takeIf { months.size > VISIBLE_MONTHS },
            yMin = axisRange.first,
            yMax = axisRange.last,
            yLabel = ::percentNumberText,
            tooltip = { index -> RateTooltip(months[index]) },
            scrollState = scroll,
            pointDescription = { index ->
                val values = months[index].values
                listOfNotNull(
                    monthTitle(months[index]),
                    values.savingsRate?.let { "норма ${savingsRateText(it)}" },
                    "сбережения ${values.savings.text(AmountSign.Explicit)}",
                ).joinToString(", ")
            },
        )
    }
}

/**
 * RateTooltip is the scrub tooltip for one month. It drops the rate line when that month has no
 * rate and always shows savings.
 */
@Composable
private fun RateTooltip(month: IncomeExpenseMonth) {
    ScrubTooltip(
        title = monthTitle(month),
        lines = listOfNotNull(
            month.values.savingsRate?.let { "норма ${savingsRateText(it)}" },
            "сбережения ${month.values.savings.text(AmountSign.Explicit)}",
        ),
    )
}

/** A partial month names the day it runs through instead of the year. */
private fun monthTitle(month: IncomeExpenseMonth): String =
    if (month.isPartial) "${RuMonths.nominative(month.month)}, ${throughDayText(month.through)}"
    else "${RuMonths.nominative(month.month)} ${month.month.year}"
