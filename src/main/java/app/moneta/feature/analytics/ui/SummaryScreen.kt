/*
 * Renders the analytics summary as a column of cards, each opening its own detail report. A view
 * model keyed "summary" computes `book.summary(period)`, and its state is collected and handed to
 * `ReportScaffold`, which calls the trailing lambda with the loaded data. Period changes go back
 * through `vm::setPeriod`. An empty report shows only a note with two entry actions. Otherwise an
 * optional warnings plate comes first, then the cards in a fixed order, each navigating through
 * `nav`.
 */
package app.moneta.feature.analytics.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.moneta.core.analytics.report.PlanFactReport
import app.moneta.core.analytics.report.TrendsReport
import app.moneta.core.analytics.report.summary
import app.moneta.core.designsystem.component.ButtonVariant
import app.moneta.core.designsystem.component.MtButton
import app.moneta.core.navigation.AnalyticsCalendarRoute
import app.moneta.core.navigation.AnalyticsCapitalRoute
import app.moneta.core.navigation.AnalyticsCategoriesRoute
import app.moneta.core.navigation.AnalyticsCompareRoute
import app.moneta.core.navigation.AnalyticsIncomeExpenseRoute
import app.moneta.core.navigation.AnalyticsPaceRoute
import app.moneta.core.navigation.AnalyticsPlanFactRoute
import app.moneta.core.navigation.AnalyticsRecurringRoute
import app.moneta.core.navigation.AnalyticsReserveRoute
import app.moneta.core.navigation.AnalyticsTopRoute
import app.moneta.core.navigation.AnalyticsTrendsRoute
import app.moneta.core.navigation.ImportRoute
import app.moneta.core.navigation.OperationEditorRoute
import app.moneta.feature.analytics.navigation.ReportNav
import app.moneta.feature.analytics.navigation.reportViewModel

/**
 * «Аналитика» — «Сводка»: список карточек, каждая ведёт на свой отчёт.
 */
@Composable
fun SummaryScreen(nav: ReportNav) {
    // The compute lambda ignores its third argument because the report takes no parameters
    // (`Unit`), so only the book and the selected period shape the result.
    val vm =
        reportViewModel(
            key = "summary",
            initialParams = Unit, // отчёт без параметров
            compute = { book, period, _ -> book.summary(period) },
        )
    // `collectAsStateWithLifecycle` collects only while the lifecycle is at least STARTED, so no
    // recompositions are driven while the screen is in the background.
    val state by vm.state.collectAsStateWithLifecycle()

    // The lambda runs only with loaded data and adds content through `item(key = ...)`, with a
    // distinct string key for every item.
    ReportScaffold(
        "Аналитика",
        state,
        null,
        onPeriodChange = vm::setPeriod,
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 16.dp),
        verticalSpacing = 12.dp,
    ) { loaded ->
        val report = loaded.report

        // An empty report replaces the whole card list with a single note offering either a manual
        // entry or an import.
        if (report.isEmpty) {
            item(key = "empty") {
                CenteredNote(
                    icon = "insights",
                    title = "Пока нечего считать",
                    text = "Отчёты появятся после первых операций на бюджетных счетах. Историю можно перенести из Дзен-мани.",
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // `OperationEditorRoute()` is built with no arguments, while `ImportRoute`
                        // is passed as it stands.
                        MtButton(
                            text = "Добавить операцию",
                            onClick = { nav.open(OperationEditorRoute()) },
                            variant = ButtonVariant.Tonal,
                        )
                        MtButton(
                            text = "Импорт",
                            onClick = { nav.open(ImportRoute) },
                            variant = ButtonVariant.Text,
                        )
                    }
                }
            }
            // The early return keeps the warnings plate and every card from being added under the
            // empty-state note.
            return@ReportScaffold
        }

        // Предупреждения книги вместе с предупреждениями отчёта о капитале.
        val missingRates = loaded.book.warnings.size + report.capital.warnings.size
        // When both lists are empty the plate is left out entirely.
        if (missingRates > 0) {
            item(key = "warnings") { MissingRatePlate(count = missingRates) }
        }

        item(key = "pace") { PaceCard(report.pace, onDetails = { nav.open(AnalyticsPaceRoute()) }) }

        item(key = "trends") {
            // A `Ready` trends report gets the full card with refs and a details link, while
            // `NotEnoughHistory` gets a placeholder with no navigation.
            when (val trends = report.trends) {
                is TrendsReport.Ready ->
                    TrendsCard(
                        report = trends,
                        refs = loaded.refs,
                        onDetails = { nav.open(AnalyticsTrendsRoute) },
                    )
                is TrendsReport.NotEnoughHistory -> TrendsPlaceholderCard(trends)
            }
        }

        item(key = "categories") {
            CategoriesCard(report.categories, loaded.refs, onDetails = { nav.open(AnalyticsCategoriesRoute) })
        }

        // The income card also receives the loaded period, along with the compare and plan cards
        // below.
        item(key = "income") {
            IncomeExpenseCard(report.incomeExpense, loaded.period, onDetails = { nav.open(AnalyticsIncomeExpenseRoute) })
        }

        item(key = "capital") {
            CapitalCard(
                report = report.capital,
                onDetails = { nav.open(AnalyticsCapitalRoute) },
            )
        }

        item(key = "plan") {
            // Plan-fact follows the same two-way choice as trends.
            when (val planFact = report.planFact) {
                is PlanFactReport.Ready ->
                    PlanFactCard(
                        report = planFact,
                        period = loaded.period,
                        refs = loaded.refs,
                        onDetails = { nav.open(AnalyticsPlanFactRoute) },
                    )
                // Even before a budget has started, this card still links to the plan-fact report.
                PlanFactReport.BudgetNotStarted ->
                    PlanFactNotStartedCard(onDetails = { nav.open(AnalyticsPlanFactRoute) })
            }
        }

        item(key = "compare") {
            CompareCard(report.compare, loaded.period, loaded.refs, onDetails = { nav.open(AnalyticsCompareRoute) })
        }

        item(key = "recurring") {
            // The book's `fullMonthsOfHistory` is passed next to the recurring report.
            RecurringCard(
                report = report.recurring,
                fullMonthsOfHistory = loaded.book.fullMonthsOfHistory,
                onDetails = { nav.open(AnalyticsRecurringRoute) },
            )
        }

        item(key = "top") {
            TopCard(report.top, loaded.refs, onDetails = { nav.open(AnalyticsTopRoute) })
        }

        item(key = "calendar") {
            // Two parts of the report feed this one card: the calendar data and the weekday
            // breakdown.
            CalendarCard(report.calendar, report.weekdays, onDetails = { nav.open(AnalyticsCalendarRoute) })
        }

        // The reserve card is the last item in the list.
        item(key = "reserve") {
            ReserveCard(report.reserve, onDetails = { nav.open(AnalyticsReserveRoute) })
        }
    }
}
