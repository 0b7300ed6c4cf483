package app.moneta.feature.analytics.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.moneta.core.analytics.AnalyticsPeriod
import app.moneta.core.analytics.report.CalendarMonth
import app.moneta.core.analytics.report.CapitalReport
import app.moneta.core.analytics.report.CategoriesReport
import app.moneta.core.analytics.report.CompareReport
import app.moneta.core.analytics.report.IncomeExpenseReport
import app.moneta.core.analytics.report.PaceReport
import app.moneta.core.analytics.report.PlanFactReport
import app.moneta.core.analytics.report.RecurringSummary
import app.moneta.core.analytics.report.ReserveReport
import app.moneta.core.analytics.report.TopReport
import app.moneta.core.analytics.report.TrendsReport
import app.moneta.core.analytics.report.WeekdayReport
import app.moneta.core.designsystem.chart.CalendarMonthHeatmap
import app.moneta.core.designsystem.chart.HeatDay
import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.ruPlural
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.withCurrencyGlyphs
import app.moneta.feature.analytics.state.AnalyticsRefs
import app.moneta.feature.analytics.state.RuMonths
import app.moneta.feature.analytics.state.label

// Карточки хаба «Аналитика». Каждая показывает выжимку своего отчёта из AnalyticsSummary и по
// тапу открывает сам отчёт.

/** Сколько строк списка показывает карточка хаба. */
private const val CARD_ROWS = 3

/** «Темп месяца»: потрачено с начала месяца и отставание или опережение базы. */
@Composable
internal fun PaceCard(report: PaceReport, onDetails: () -> Unit) {
    SummaryCard(title = "Темп месяца", onDetails = onDetails) {
        PrimaryAmount(text(report.spent))
        SecondaryText(text = paceSummaryNote(report))
        OverviewProgress(fraction = report.elapsedRatio.toFloat(), modifier = Modifier.fillMaxWidth())
    }
}

/** «Тренды»: окно трендов, сколько категорий растёт и падает, и первые из них. */
@Composable
internal fun TrendsCard(report: TrendsReport.Ready, refs: AnalyticsRefs, onDetails: () -> Unit) {
    SummaryCard(title = "Тренды", onDetails = onDetails) {
        SecondaryText(text = trendsSummaryLine(report.window, report.rising.size, report.falling.size))
        // Growth first, then decline; each list is already ordered by the size of the change.
        (report.rising + report.falling).take(CARD_ROWS).forEach { trend ->
            MoneyLine(
                label = refs.categoryName(trend.categoryId),
                amount = trendStreakText(trend.direction, trend.streakMonths).orEmpty(),
                small = true,
            )
        }
    }
}

/** «Тренды», пока полных месяцев истории меньше нужного: без ссылки на отчёт. */
@Composable
internal fun TrendsPlaceholderCard(report: TrendsReport.NotEnoughHistory) {
    SummaryCard(title = "Тренды", onDetails = null) {
        SecondaryText(
            text = "Тренд видно по ${report.required} полным месяцам. Сейчас есть ${report.fullMonths} " +
                ruPlural(report.fullMonths, "полный месяц", "полных месяца", "полных месяцев") + ".",
        )
    }
}

/** «Расходы по категориям»: итог периода и крупнейшие категории с долями. */
@Composable
internal fun CategoriesCard(report: CategoriesReport, refs: AnalyticsRefs, onDetails: () -> Unit) {
    val rows = report.rows.filter { it.amount.amountMinor != 0L }
    SummaryCard(title = "Расходы по категориям", onDetails = onDetails) {
        PrimaryAmount(text(report.total))
        SecondaryText(text = categoriesCount(rows.size))
        rows.take(CARD_ROWS).forEach { share ->
            MoneyLine(
                label = "${refs.categoryName(share.categoryId)} · ${percentText(share.share)}",
                amount = text(share.amount),
                small = true,
            )
        }
    }
}

/** «Доходы и расходы»: итоги периода и норма сбережений. */
@Composable
internal fun IncomeExpenseCard(report: IncomeExpenseReport, period: AnalyticsPeriod, onDetails: () -> Unit) {
    val totals = report.totals
    SummaryCard(title = "Доходы и расходы", onDetails = onDetails, hint = period.label()) {
        MoneyLine(label = "Доходы", amount = text(totals.income))
        MoneyLine(label = "Расходы", amount = text(totals.expense))
        // Без дохода норму сбережений не посчитать, и строки нет.
        totals.savingsRate?.let { rate ->
            MoneyLine(label = "Норма сбережений", amount = savingsRateText(rate), small = true)
        }
    }
}

/** «Капитал»: всё вместе сейчас и изменение с начала месяца. */
@Composable
internal fun CapitalCard(report: CapitalReport, onDetails: () -> Unit) {
    SummaryCard(title = "Капитал", onDetails = onDetails) {
        PrimaryAmount(text(report.total))
        SecondaryText(text = "${text(report.changeSinceMonthStart, AmountSign.Explicit)} с начала месяца")
    }
}

/** «Бюджет: план и факт»: доля потраченного в последнем месяце и конверты с постоянным перерасходом. */
@Composable
internal fun PlanFactCard(
    report: PlanFactReport.Ready,
    period: AnalyticsPeriod,
    refs: AnalyticsRefs,
    onDetails: () -> Unit,
) {
    val last = report.totals.lastOrNull()
    // Most overspent months first.
    val overspending = report.envelopes.filter { it.isStableOverspending }.sortedWith(PlanFactComparator())
    SummaryCard(title = "Бюджет: план и факт", onDetails = onDetails, hint = period.label()) {
        val ratio = last?.spentRatio
        if (last != null && ratio != null) {
            SecondaryText(
                text = "${RuMonths.nominative(last.month)}: потрачено ${percentText(ratio)} распределённого",
            )
        } else {
            SecondaryText(text = "Денег по конвертам не распределено")
        }
        if (overspending.isNotEmpty()) {
            SecondaryText(
                text = "Перерасход из месяца в месяц: " +
                    namesWithRest(overspending.map { refs.categoryName(it.categoryId) }, CARD_ROWS),
            )
        }
    }
}

/** «Бюджет: план и факт», пока бюджет не начат. */
@Composable
internal fun PlanFactNotStartedCard(onDetails: () -> Unit) {
    SummaryCard(title = "Бюджет: план и факт", onDetails = onDetails) {
        SecondaryText(text = "Бюджет ещё не начат — план и факт появятся с первого месяца бюджета")
    }
}

/** «Сравнение с обычным»: насколько расходы отличаются от прошлого периода и что выросло. */
@Composable
internal fun CompareCard(report: CompareReport, period: AnalyticsPeriod, refs: AnalyticsRefs, onDetails: () -> Unit) {
    val delta = report.delta
    SummaryCard(title = "Сравнение с обычным", onDetails = onDetails) {
        if (report.baseAvailable && delta != null) {
            SecondaryText(text = compareHead(delta, period, report.clip))
        } else {
            SecondaryText(text = "Сравнить не с чем — истории пока мало")
        }
        // The biggest changes either way, largest absolute difference first.
        (report.increased + report.decreased).sortedWith(CompareCardComparator()).take(CARD_ROWS).forEach { row ->
            MoneyLine(
                label = refs.categoryName(row.categoryId),
                amount = text(row.delta.diff, AmountSign.Explicit),
                small = true,
            )
        }
    }
}

/** «Повторяющиеся платежи»: сколько найдено и сколько не заведено регулярными. */
@Composable
internal fun RecurringCard(report: RecurringSummary, fullMonthsOfHistory: Int, onDetails: () -> Unit) {
    val (title, hint) = recurringSummaryTexts(report, fullMonthsOfHistory)
    SummaryCard(title = "Повторяющиеся платежи", onDetails = onDetails) {
        PrimaryText(title)
        if (hint.isNotEmpty()) SecondaryText(text = hint)
    }
}

/** «Крупнейшие операции»: первые строки топа и их доля во всех расходах. */
@Composable
internal fun TopCard(report: TopReport, refs: AnalyticsRefs, onDetails: () -> Unit) {
    SummaryCard(title = "Крупнейшие операции", onDetails = onDetails) {
        if (report.rows.isEmpty()) {
            SecondaryText(text = "Расходов за период нет")
        }
        report.rows.take(CARD_ROWS).forEach { row ->
            val flow = row.flow
            MoneyLine(
                label = refs.payeeName(flow.payeeId) ?: refs.categoryName(flow.categoryId),
                amount = text(flow.amount),
                small = true,
            )
        }
        shareText(report.topSum, report.total)?.let { share ->
            SecondaryText(text = "Топ-${report.rows.size} — $share всех расходов")
        }
    }
}

/** «Календарь расходов»: тепловая карта месяца и самый затратный день недели. */
@Composable
internal fun CalendarCard(calendar: CalendarMonth, weekdays: WeekdayReport, onDetails: () -> Unit) {
    SummaryCard(title = "Календарь расходов", onDetails = onDetails, hint = RuMonths.nominative(calendar.month)) {
        CalendarMonthHeatmap(
            days = calendar.days.map { day ->
                HeatDay(
                    day = day.date.day,
                    level = day.level.toChart(),
                    amountLabel = null,
                    isFuture = day.isFuture,
                )
            },
            // Monday-first grid: the first day's weekday ordinal is the number of blanks before it.
            leadingBlanks = calendar.month.firstDay.dayOfWeek.ordinal,
            compact = true,
        )
        weekdays.days.firstOrNull { it.isMax }?.let { max ->
            SecondaryText(text = "Больше всего тратите ${weekdayDative(max.dayOfWeek)}: в среднем ${text(max.average)}")
        }
    }
}

/** «Запас»: на сколько месяцев расходов хватит накоплений вне бюджета. */
@Composable
internal fun ReserveCard(report: ReserveReport, onDetails: () -> Unit) {
    val (value, hint) = reserveTexts(report.current)
    SummaryCard(title = "Запас", onDetails = onDetails) {
        PrimaryText(value)
        SecondaryText(text = hint)
    }
}

/**
 * Каркас карточки хаба: заголовок с необязательной подписью справа и шевроном, под ним
 * содержимое. Без [onDetails] карточка не нажимается и шеврона нет.
 */
@Composable
private fun SummaryCard(
    title: String,
    onDetails: (() -> Unit)?,
    hint: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = MonetaTheme.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MtShapes.lg)
            .background(colors.surfaceContainerLow)
            .then(if (onDetails != null) Modifier.clickable(role = Role.Button, onClick = onDetails) else Modifier)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                title,
                style = MonetaTheme.typography.titleSmall,
                color = colors.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            if (hint != null) {
                Text(hint, style = MonetaTheme.typography.bodySmall, color = colors.onSurfaceVariant, maxLines = 1)
            }
            if (onDetails != null) {
                MtIcon("chevron_right", size = 20.dp, tint = colors.onSurfaceVariant)
            }
        }
        content()
    }
}

/** Главная сумма карточки. */
@Composable
private fun PrimaryAmount(amount: String) {
    Text(
        withCurrencyGlyphs(amount),
        style = MonetaTheme.amountTypography.medium,
        color = MonetaTheme.colors.onSurface,
        softWrap = false,
        maxLines = 1,
    )
}

/** Главная строка карточки, когда это не сумма. */
@Composable
private fun PrimaryText(text: String) {
    Text(
        withCurrencyGlyphs(text),
        style = MonetaTheme.typography.bodyLarge,
        color = MonetaTheme.colors.onSurface,
    )
}

/** Вторая строка карточки. */
@Composable
private fun SecondaryText(text: String) {
    Text(
        withCurrencyGlyphs(text),
        style = MonetaTheme.typography.bodySmall,
        color = MonetaTheme.colors.onSurfaceVariant,
    )
}
