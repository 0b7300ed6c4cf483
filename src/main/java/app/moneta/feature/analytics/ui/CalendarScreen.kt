/*
 * Builds and draws a spending calendar. calendarView turns the book, the period and the selected
 * date into either a month view (heatmap, chosen day with its flows, weekday averages) or a year
 * view, and CalendarScreen feeds the result through a report view model into ReportScaffold. A day
 * tap stores that date as the view model's parameter, which rebuilds the month view around it. A
 * period change clears the parameter first. The month, year and weekday blocks map report models
 * onto design-system chart types, and taps on future days or months are ignored.
 */
package app.moneta.feature.analytics.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.moneta.core.analytics.AnalyticsBook
import app.moneta.core.analytics.AnalyticsFlowFilter
import app.moneta.core.analytics.AnalyticsPeriod
import app.moneta.core.analytics.FlowSelection
import app.moneta.core.analytics.FlowType
import app.moneta.core.analytics.flows
import app.moneta.core.analytics.report.CalendarMonth
import app.moneta.core.analytics.report.HeatLevel
import app.moneta.core.analytics.report.WeekdayReport
import app.moneta.core.analytics.report.calendarMonth
import app.moneta.core.analytics.report.calendarYear
import app.moneta.core.analytics.report.weekdays
import app.moneta.core.designsystem.chart.CalendarMonthHeatmap
import app.moneta.core.designsystem.chart.CalendarYearHeatmap
import app.moneta.core.designsystem.chart.HeatDay
import app.moneta.core.designsystem.chart.HeatLevel as ChartHeatLevel
import app.moneta.core.designsystem.chart.HeatMonth
import app.moneta.core.designsystem.chart.HeatScale
import app.moneta.core.designsystem.chart.WeekdayBar
import app.moneta.core.designsystem.chart.WeekdayBars
import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.navigation.AnalyticsOpsRoute
import app.moneta.feature.analytics.navigation.ReportNav
import app.moneta.feature.analytics.navigation.reportViewModel
import app.moneta.feature.analytics.state.AnalyticsRefs
import app.moneta.feature.analytics.state.ReportData
import app.moneta.feature.analytics.state.RuMonths

import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth
import kotlinx.datetime.yearMonth

/**
 * Seven Monday-first labels, read by dayOfWeek.ordinal in WeekdaysBlock, so their order must
 * follow the DayOfWeek enum, which starts at MONDAY.
 */
private val weekdayShort = listOf("пн", "вт", "ср", "чт", "пт", "сб", "вс")

/**
 * Экран «Календарь расходов»: heatmap месяца или годовой обзор + блок «по дням недели».
 * Тап по дню — карточка выбранного дня; тап по месяцу в годовой проекции — переключает
 * на месяц и показывает его heatmap.
 */
@Composable
fun CalendarScreen(nav: ReportNav) {
    // The lambda recomputes the report from the book, the period and the selected-date parameter.
    // The parameter starts as null, so the first month view uses defaultDay.
    val viewModel = reportViewModel<LocalDate?, CalendarView>("calendar", null) { book, period, date ->
        calendarView(book, period, date)
    }
    val ui by viewModel.state.collectAsStateWithLifecycle()
    // On a period change the selected date is cleared before the period is set. Even if the old
    // date lies in the new last month, it is dropped, and defaultDay picks the day again.
    ReportScaffold(
        title = "Календарь расходов",
        state = ui,
        onBack = nav.back,
        onPeriodChange = { period ->
            viewModel.updateParams { null }
            viewModel.setPeriod(period)
        },
        verticalSpacing = 8.dp,
    ) { data ->
        if (data.book.isEmpty) {
            // An empty book shows only the hint, with no weekday block.
            item(key = "empty") { ReportEmptyHint() }
        } else {
            // The view model yields one of the two CalendarView variants, so exactly one of the
            // "month" or "year" items is emitted.
            when (val view = data.report) {
                is CalendarView.Month -> item(key = "month") {
                    // onSelect stores the tapped date as the parameter, which rebuilds the view
                    // with that day selected. onOpenDay passes the date as LocalDate's ISO text.
                    MonthView(
                        view = view,
                        data = data,
                        onSelect = { date -> viewModel.updateParams { date } },
                        onOpenDay = { date -> nav.open(AnalyticsOpsRoute(date = date.toString())) },
                    )
                }
                is CalendarView.Year -> item(key = "year") {
                    // Tapping a month sets a one-month period, so the next report is a
                    // CalendarView.Month for that month.
                    YearView(
                        view = view,
                        today = data.today,
                        onOpenMonth = { month -> viewModel.setPeriod(AnalyticsPeriod.Month(month)) },
                    )
                }
            }
            // Both variants carry a weekday report, so this block follows either view.
            item(key = "weekdays") { WeekdaysBlock(data.report.weekdays) }
        }
    }
}

/** Пустое состояние календаря расходов. */
@Composable
private fun ReportEmptyHint() {
    CenteredNote(
        icon = "calendar_month",
        title = "Расходов пока нет",
        text = "Календарь покажет, в какие дни уходит больше денег.",
    )
}

/**
 * Builds the report for one period. A year period gives the year heatmap, and any other period
 * gives its last month with one selected day and that day's flows.
 */
private fun calendarView(
    book: AnalyticsBook,
    period: AnalyticsPeriod,
    selected: LocalDate?,
): CalendarView {
    if (period is AnalyticsPeriod.Year) {
        // A year view keeps no selected day, and its weekday averages cover the whole year.
        return CalendarView.Year(book.calendarYear(period.year), book.weekdays(period))
    }
    // Для не-годового периода показывается его последний месяц.
    val last = period.lastMonth
    val calendar = book.calendarMonth(last)
    // A selected date is kept only if it falls in the shown month. For example, a date from an
    // earlier month of a longer period falls back to defaultDay.
    val day = selected?.takeIf { it.yearMonth == last } ?: defaultDay(calendar, book.today)
    // dayFlows is null exactly when no day could be chosen, so MonthView shows no card then.
    val dayFlows = day?.let { d ->
        book.flows(AnalyticsFlowFilter(AnalyticsPeriod.Month(last), date = d))
    }
    // Weekday averages here use only the shown month, not the full period.
    return CalendarView.Month(calendar, day, dayFlows, book.weekdays(AnalyticsPeriod.Month(last)))
}

/** Выбранный по умолчанию день месяца: сегодня для текущего месяца, иначе — первый
 *  день месяца с MAX-уровнем. `null`, если такого дня нет. */
fun defaultDay(month: CalendarMonth, today: LocalDate): LocalDate? {
    // Today wins for the current month even when today has no spending.
    val currentMonth = today.yearMonth == month.month
    if (currentMonth) return today
    // Otherwise the earliest day at MAX level is used. A month with no MAX day gets no selection.
    return month.days.firstOrNull { it.level == HeatLevel.MAX }?.date
}

/**
 * One-to-one mapping from report levels to chart levels. The when is exhaustive, so a new report
 * level will not compile until it is mapped here.
 */
fun HeatLevel.toChart(): ChartHeatLevel = when (this) {
    HeatLevel.NONE -> ChartHeatLevel.NONE
    HeatLevel.L1 -> ChartHeatLevel.L1
    HeatLevel.L2 -> ChartHeatLevel.L2
    HeatLevel.L3 -> ChartHeatLevel.L3
    HeatLevel.L4 -> ChartHeatLevel.L4
    HeatLevel.MAX -> ChartHeatLevel.MAX
}

/**
 * Number of empty cells before day 1 in a Monday-first grid: 0 when the month starts on Monday, 6
 * when it starts on Sunday.
 */
private fun YearMonth.leadingBlanks(): Int = firstDay.dayOfWeek.ordinal

@Composable
private fun MonthView(
    view: CalendarView.Month,
    data: ReportData<CalendarView>,
    onSelect: (LocalDate) -> Unit,
    onOpenDay: (LocalDate) -> Unit,
) {
    val calendar = view.month
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The heatmap works with day-of-month numbers. onSelectDay rebuilds the full date from the
        // shown month and that number, and only today or earlier dates reach onSelect.
        CalendarMonthHeatmap(
            days = calendar.days.map { day ->
                HeatDay(
                    day = day.date.day,
                    level = day.level.toChart(),
                    amountLabel = heatDayLabel(day.amount.whole()),
                    isFuture = day.isFuture,
                )
            },
            leadingBlanks = calendar.month.leadingBlanks(),
            selectedDay = view.selected?.day,
            onSelectDay = { day ->
                val date = LocalDate(calendar.month.year, calendar.month.month, day)
                // Будущие дни — недоступны.
                if (date <= data.today) onSelect(date)
            },
        )
        // The scale label uses the book's main currency sign.
        HeatScale(note = "в тысячах ${data.book.mainCurrency.sign()}")
        val dayFlows = view.dayFlows
        val selected = view.selected
        // The card needs both the date and its flows; calendarView sets or nulls them together.
        if (selected != null && dayFlows != null) {
            DayCard(
                date = selected,
                selection = dayFlows,
                refs = data.refs,
                today = data.today,
                onClick = { onOpenDay(selected) },
            )
        }
    }
}

/**
 * Карточка выбранного в heatmap дня: заголовок, подпись с топ-категориями расходов и сумма.
 * Тап открывает операции этого дня.
 */
@Composable
private fun DayCard(
    date: LocalDate,
    selection: FlowSelection,
    refs: AnalyticsRefs,
    today: LocalDate,
    onClick: () -> Unit,
) {
    val colors = MonetaTheme.colors
    // В подписи учитываются только расходы.
    val expenseFlows = selection.flows.filter { flow -> flow.type == FlowType.EXPENSE }
    // Category names are ordered by each top category's summed minor amount, largest first. For
    // example, A with 300 and 200 totals 500 and B with 700 gives B, A.
    val topCategories = expenseFlows
        .groupBy { flow -> flow.topCategoryId }
        .entries
        .sortedByDescending { (_, flows) -> flows.sumOf { flow -> flow.amount.amountMinor } }
        .map { (categoryId, _) -> refs.categoryName(categoryId) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MtShapes.md)
            .background(colors.surfaceContainerLow)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The subtitle checks the expense flows for the empty case, and it passes the number of
        // expense flows only, together with the ordered names.
        Column(modifier = Modifier.weight(1f)) {
            Text(dayTitle(date, today), style = MonetaTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold), color = colors.onSurface, maxLines = 1)
            Text(
                if (expenseFlows.isEmpty()) "Расходов нет" else dayCardSubtitle(expenseFlows.size, topCategories),
                style = MonetaTheme.typography.bodySmall,
                color = colors.onSurfaceVariant,
                maxLines = 2,
            )
        }
        // A positive total is shown with a minus sign as spending. Zero or negative totals use the
        // automatic sign.
        NumberText(
            text = selection.total.text(if (selection.total.amountMinor > 0) AmountSign.Minus else AmountSign.Auto),
            style = MonetaTheme.amountTypography.small.copy(fontSize = 15.sp),
        )
        MtIcon("chevron_right", tint = colors.onSurfaceVariant)
    }
}

/**
 * Draws the twelve-month grid. Only the current month is highlighted, and only when the view's
 * year is today's year.
 */
@Composable
private fun YearView(
    view: CalendarView.Year,
    today: LocalDate,
    onOpenMonth: (YearMonth) -> Unit,
) {
    val months = view.year.months
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // futureFromDay is the day number of the first future day, or null when the month has
        // none. onSelectMonth's index is read against the same months list.
        CalendarYearHeatmap(
            months = months.map { monthHeat ->
                HeatMonth(
                    name = RuMonths.nominative(monthHeat.month),
                    levels = monthHeat.days.map { day -> day.level.toChart() },
                    leadingBlanks = monthHeat.month.leadingBlanks(),
                    futureFromDay = monthHeat.days.firstOrNull { day -> day.isFuture }?.date?.day,
                )
            },
            selectedMonth = if (today.year == view.year.year) today.month.ordinal else null,
            onSelectMonth = { index ->
                val month = months[index].month
                // Будущие месяцы — недоступны.
                if (month.firstDay <= today) onOpenMonth(month)
            },
        )
        Text(
            text = "Тап по месяцу — его календарь. Чем насыщеннее цвет, тем больше потратили за день.",
            style = MonetaTheme.typography.bodySmall,
            color = MonetaTheme.colors.onSurfaceVariant,
        )
    }
}

/**
 * Draws a header and one bar per day returned by the weekday report, labelled via weekdayShort.
 * The day flagged isMax is highlighted.
 */
@Composable
private fun WeekdaysBlock(report: WeekdayReport) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        ReportSectionHeader(
            title = "По дням недели",
            trailing = "в среднем за день, без регулярных",
        )
        WeekdayBars(
            bars = report.days.map { day ->
                WeekdayBar(
                    label = weekdayShort[day.dayOfWeek.ordinal],
                    value = day.average.whole(),
                    amountText = day.average.text(),
                    isMax = day.isMax,
                )
            },
        )
    }
}
