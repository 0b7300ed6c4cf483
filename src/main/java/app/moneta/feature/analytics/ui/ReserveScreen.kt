/*
 * Builds the reserve screen. A report view model loads `book.reserve(period, RESERVE_MONTHS)` for
 * the chosen period, and `ReportScaffold` renders its state as a list of items. A non-empty book
 * gets these items in order: a headline with the months of reserve or the reason it can't be
 * computed, an optional missing-rate plate, the formula card, a chart when at least two points
 * have a value, and one toggle row per account. Period changes and account toggles go back to the
 * view model. Helper functions build the Russian captions from the current `ReservePoint` fields
 * `months`, `monthsUsed`, `isRough` and `averageExpense`.
 */
package app.moneta.feature.analytics.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.moneta.core.analytics.report.ReservePoint
import app.moneta.core.analytics.report.ReserveReport
import app.moneta.core.analytics.report.SavingsAccount
import app.moneta.core.analytics.report.reserve
import app.moneta.core.designsystem.chart.AxisLabel
import app.moneta.core.designsystem.chart.LineChart
import app.moneta.core.designsystem.chart.LineSeries
import app.moneta.core.designsystem.chart.ScrubTooltip
import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.formatAmount
import app.moneta.core.designsystem.format.ruPlural
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.designsystem.theme.withCurrencyGlyphs
import app.moneta.core.model.account.AccountType
import app.moneta.core.model.money.CurrencyCode
import app.moneta.feature.analytics.navigation.ReportNav
import app.moneta.feature.analytics.navigation.reportViewModel
import app.moneta.feature.analytics.state.ReportData
import app.moneta.feature.analytics.state.RuMonths
import kotlinx.datetime.LocalDate
import kotlin.math.roundToLong

// Месяцы на графике хранятся в сотых.
private const val CHART_SCALE = 100.0
/**
 * `roughNote` and `windowText` read `FULL_WINDOW` together with `monthsUsed`: `roughNote` shifts
 * the current month by `FULL_WINDOW - monthsUsed` to say when the estimate will be refined.
 */
private const val FULL_WINDOW = 6
/**
 * Passed as the second argument of `book.reserve` in the loader below.
 */
private const val RESERVE_MONTHS = 12

/**
 * Запас: на сколько месяцев хватит накоплений вне бюджета без доходов,
 * как это посчитано, как менялось и какие счета считаются в запасе.
 */
@Composable
fun ReserveScreen(
    nav: ReportNav,
) {
    // The `compute` lambda ignores its third parameter because `initialParams` is `Unit`. The view
    // model calls it with the book and the period.
    val viewModel = reportViewModel(
        key = "reserve",
        initialParams = Unit,
        compute = { book, period, _ -> book.reserve(period, RESERVE_MONTHS) },
    )
    // `collectAsStateWithLifecycle` collects only while the lifecycle is at least STARTED, so
    // `state` stops updating while the screen is in the background.
    val state by viewModel.state.collectAsStateWithLifecycle()
    ReportScaffold(
        title = "Запас",
        state = state,
        onBack = nav.back,
        onPeriodChange = viewModel::setPeriod,
        verticalSpacing = 8.dp,
    ) { data ->
        if (data.book.isEmpty) {
            // An empty book shows only the no-operations note.
            item {
                NoOperationsNote(nav = nav)
            }
            // Leaves the content lambda early, so none of the report items below are added for an
            // empty book.
            return@ReportScaffold
        }
        val report = data.report
        val current = report.current
        item(key = "head") {
            ReserveHead(current = current, report = report, today = data.today)
        }
        // The plate receives only the number of warnings, not the warnings themselves.
        if (data.book.warnings.isNotEmpty()) {
            item {
                MissingRatePlate(count = data.book.warnings.size)
            }
        }
        item(key = "formula") {
            Formula(current)
        }
        // A line needs at least two computed points. `ReserveChart` also checks this after
        // dropping leading points without a value, and it returns nothing if fewer than two
        // remain.
        if (report.points.count { it.months != null } >= 2) {
            item(key = "chart") {
                ReserveChart(report.points)
            }
        }
        item(key = "accounts-head") {
            SectionHead(
                title = "Счета в запасе",
                subtitle = "Клик - включить счёт в расчёт. Выключенные данные остаются.",
            )
        }
        // With no accounts the empty state is shown, and the loop below adds no rows.
        if (report.accounts.isEmpty()) {
            item {
                EmptyState(
                    headline = "Счетов пока нет",
                    body = "Добавьте счёт и первую операцию",
                )
            }
        }
        // Каждый счёт - строка с переключателем «считать в запасе».
        for (account in report.accounts) {
            // Rows are keyed by account id, so each row stays tied to its account even if the list
            // order changes.
            item(key = account.accountId.value.toString()) {
                AccountSwitchRow(
                    account = account,
                    data = data,
                    onChange = { viewModel.setCountInSavings(account.accountId, it) },
                )
            }
        }
    }
}

/** Заголовок блока счетов с пояснением под ним. */
@Composable
private fun SectionHead(title: String, subtitle: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Header and explanation sit in one Column inside a single list item, so they stay 2.dp
        // apart and scroll as one block.
        ReportSectionHeader(title = title)
        Text(
            text = subtitle,
            style = MonetaTheme.typography.bodySmall,
            color = MonetaTheme.colors.onSurfaceVariant,
        )
    }
}

/** Пустое состояние блока счетов. */
@Composable
private fun EmptyState(headline: String, body: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            text = headline,
            style = MonetaTheme.typography.bodyMedium,
            color = MonetaTheme.colors.onSurface,
        )
        Text(
            text = body,
            style = MonetaTheme.typography.bodyMedium,
            color = MonetaTheme.colors.onSurfaceVariant,
        )
    }
}

/**
 * Shows the headline figure, with three outcomes. If `months` is null, only a reason is shown. If
 * the estimate is rough, the figure gets an "≈ " prefix and the history note. Otherwise the month
 * and year change is shown, but only when `reserveChangeText` returns non-null, so the change
 * never appears next to a rough estimate.
 */
@Composable
private fun ReserveHead(
    current: ReservePoint,
    report: ReserveReport,
    today: LocalDate,
) {
    val colors = MonetaTheme.colors
    val t = MonetaTheme.typography
    val months = current.months
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            text = "Без доходов хватит примерно на",
            style = t.labelMedium,
            color = colors.onSurfaceVariant,
        )
        if (months == null) {
            // Запас не посчитать - объясняем почему.
            Text(
                text = noReserveText(current),
                style = t.bodyMedium,
                color = colors.onSurface,
                modifier = Modifier.padding(top = 4.dp),
            )
        } else {
            // Грубая оценка помечается префиксом «≈».
            val prefix = if (current.isRough) "≈ " else ""
            // With `softWrap` off and a single line allowed, the large figure never breaks across
            // lines.
            Text(
                text = "$prefix${reserveMonthsText(months)}",
                style = MonetaTheme.amountTypography.large.copy(
                    fontSize = 36.sp,
                    lineHeight = 44.sp,
                ),
                color = colors.onSurface,
                softWrap = false,
                maxLines = 1,
            )
            if (current.isRough) {
                Text(
                    text = roughNote(current, today),
                    style = t.bodySmall,
                    color = colors.onSurfaceVariant,
                )
            } else {
                val delta = reserveChangeText(report.changeMonth, report.changeYear)
                if (delta != null) {
                    Text(text = delta, style = t.bodySmall, color = colors.onSurfaceVariant)
                }
            }
        }
    }
}

/**
 * Picks the reason for a missing reserve. A null average expense means there is not enough
 * history. Otherwise the average exists and there were simply no expenses in the past months.
 */
private fun noReserveText(current: ReservePoint): String {
    // Без среднего расхода не хватает истории; иначе расходов просто не было.
    if (current.averageExpense == null) {
        return "Пока не посчитать: нужен хотя бы один полный месяц истории, " +
            "чтобы знать средний расход."
    }
    return "Пока не посчитать: в прошлых месяцах не было расходов."
}

/**
 * Пояснение к грубой оценке: сколько месяцев истории взято и когда
 * оценка уточнится.
 */
private fun roughNote(current: ReservePoint, today: LocalDate): String {
    val used = current.monthsUsed
    // The month when the estimate is refined lies `FULL_WINDOW - used` months after the current
    // one. For example, with 2 months used the offset is 6 - 2 = 4.
    val target = current.month.shiftedBy(FULL_WINDOW - used)
    // `ruPlural` picks one of three forms by the count. All three are dative here, matching the
    // preposition "по".
    return "по ${used} ${ruPlural(used, "месяцу", "месяцам", "месяцам")} истории " +
        "— пока грубо, уточнится ${byMonthText(target, today)}"
}

/**
 * Как посчитано: накопления вне бюджета, средний расход и окно,
 * за которое он считался.
 */
@Composable
private fun Formula(current: ReservePoint) {
    // Savings are always listed. The average line and the window caption appear only when an
    // average exists, and the "÷ " prefix shows that savings are divided by it.
    MoneyCard {
        MoneyLine(label = "Накопления вне бюджета", amount = text(current.savings, AmountSign.Auto))
        val average = current.averageExpense
        if (average != null) {
            MoneyLine(label = "Средний расход в месяц", amount = "÷ " + text(average, AmountSign.Auto))
            Text(
                text = windowText(current),
                style = MonetaTheme.typography.bodySmall,
                color = MonetaTheme.colors.onSurfaceVariant,
            )
        }
    }
}

/** Подпись окна полных месяцев, по которым считается средний расход. */
private fun windowText(current: ReservePoint): String {
    val used = current.monthsUsed
    // The window runs from `used` months back to one month back, so the current month is never
    // part of it. For example, 3 used months give offsets -3 to -1.
    val from = current.month.shiftedBy(-used)
    val to = current.month.shiftedBy(-1)
    // With one used month the two ends coincide, and a single month name replaces the range.
    val range = if (from == to) {
        RuMonths.lowerNominative(from)
    } else {
        RuMonths.range(from, to)
    }
    // Rough estimates state how many full months exist so far. Full ones also state that expenses
    // follow the budget and that transfers to savings are excluded.
    return if (current.isRough) {
        "Среднее за $range: ${ruPluralFull(used)} пока $used."
    } else {
        "Среднее за $used полных месяцев ($range), расходы как в бюджете. " +
            "Переводы в накопления не считаются."
    }
}

/** График запаса в месяцах на конец каждого месяца. */
@Composable
private fun ReserveChart(points: List<ReservePoint>) {
    // Начальные точки без значения в график не попадают.
    val drawn = points.dropWhile { it.months == null }
    // Only leading nulls were dropped; nulls after the first value stay in `values` as gaps in the
    // line.
    if (drawn.size < 2) return
    // Months are stored as hundredths, so 3.456 months becomes 346.
    val values = drawn.map { (it.months?.times(CHART_SCALE))?.roundToLong() }
    val present = values.filterNotNull()
    // `present` is never empty here because the first point of `drawn` has a value, so `min()` and
    // `max()` cannot fail. The list gives candidate steps in hundredths for rounding the axis
    // range.
    val bounds = roundChartRange(
        present.min(),
        present.max(),
        listOf(50L, 100L, 200L, 500L, 1000L),
    )
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        ChartTitle(title = "Как менялся", hint = "на конец месяца")
        LineChart(
            series = listOf(
                LineSeries(
                    values = values,
                    color = MonetaTheme.colors.primary,
                ),
            ),
            contentDescription = "Запас в месяцах с " +
                "${RuMonths.lowerNominative(drawn.first().month)} ${drawn.first().month.year}" +
                " по ${RuMonths.lowerNominative(drawn.last().month)}" +
                " ${drawn.last().month.year}",
            height = 124.dp,
            yMin = bounds.first,
            yMax = bounds.last,
            yLabel = { "${chartMonthsLabel(it)} мес." },
            tooltip = { index ->
                ScrubTooltip(RuMonths.day(drawn[index].date), pointLines(drawn[index]))
            },
            xLabels = listOf(
                AxisLabel(
                    index = 0,
                    text = "${RuMonths.short(drawn.first().month)} ${drawn.first().month.year}",
                ),
                AxisLabel(
                    index = drawn.lastIndex,
                    text = RuMonths.short(drawn.last().month),
                ),
            ),
            // Последняя точка отмечается, только если у неё есть значение.
            todayIndex = drawn.lastIndex.takeIf { values.last() != null },
            pointDescription = { index ->
                (listOf(RuMonths.day(drawn[index].date)) + pointLines(drawn[index])).joinToString(", ")
            },
        )
    }
}

/**
 * Tooltip lines: the reserve in months, or "не посчитать" when it is null, followed by the savings
 * amount.
 */
private fun pointLines(point: ReservePoint): List<String> = listOf(
    point.months?.let { reserveMonthsText(it) } ?: "не посчитать",
    "накопления ${text(point.savings, AmountSign.Auto)}",
)

/** Подпись оси Y: один знак после запятой, «,0» отбрасывается. */
private fun chartMonthsLabel(value: Long): String = oneDecimal(value.toDouble() / CHART_SCALE)
    .removeSuffix(",0")

/**
 * Used after "пока" with a count: 1 takes the singular, and every other count takes "полных
 * месяцев".
 */
private fun ruPluralFull(n: Int): String = if (n == 1) "полный месяц" else "полных месяцев"

/**
 * Строка счёта в блоке «Счета в запасе»: название, пометка типа,
 * сумма и переключатель «считать в запасе». Вся строка переключается
 * нажатием.
 */
@Composable
private fun AccountSwitchRow(
    account: SavingsAccount,
    data: ReportData<ReserveReport>,
    onChange: (Boolean) -> Unit,
) {
    val colors = MonetaTheme.colors
    val typography = MonetaTheme.typography
    // Falls back to "Счёт" when the name lookup returns null.
    val name = data.refs.accountName(account.accountId) ?: "Счёт"
    // `accountKind` is null when the account is missing from `accountsById`, and `accountNote`
    // then shows the generic label.
    val accountKind = data.refs.accountsById[account.accountId]?.type
    // The whole row is the toggle target with the Switch role, so tapping anywhere flips
    // `countInSavings` through `onChange`.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 48.dp)
            .toggleable(
                value = account.countInSavings,
                role = Role.Switch,
                onValueChange = onChange,
            ),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = name,
                style = typography.bodyMedium,
                color = colors.onSurface,
            )
            val mainCurrency = data.book.mainCurrency
            Text(
                text = withCurrencyGlyphs(accountNote(account, accountKind, mainCurrency)),
                style = typography.bodySmall,
                color = colors.onSurfaceVariant,
            )
        }
        // A null amount is shown as "нет курса" instead of a figure.
        Text(
            text = withCurrencyGlyphs(
                account.amount?.let { text(it, AmountSign.Auto) } ?: "нет курса",
            ),
            style = MonetaTheme.amountTypography.small.copy(
                fontSize = 14.sp,
            ),
            color = if (account.countInSavings) {
                colors.onSurface
            } else {
                colors.onSurfaceVariant
            },
            softWrap = false,
            maxLines = 1,
        )
        // Нажатие обрабатывает toggleable на строке.
        Switch(
            checked = account.countInSavings,
            onCheckedChange = null,
        )
    }
}

/**
 * Подпись под названием счёта: тип счёта и, если счёт не в главной
 * валюте, его остаток с пометкой «по курсу ЦБ».
 */
private fun accountNote(
    account: SavingsAccount,
    accountKind: AccountType?,
    mainCurrency: CurrencyCode,
): String {
    // Any other type, including a null kind, falls into the generic "вне бюджета" label.
    val kindLabel = when (accountKind) {
        AccountType.DEPOSIT -> "вклад вне бюджета"
        AccountType.LOAN -> "кредит"
        else -> "вне бюджета"
    }
    // A balance in the main currency needs no conversion note, so only the kind label is returned.
    if (account.balance.currency == mainCurrency) return kindLabel
    val balance = formatAmount(account.balance, AmountSign.Auto, true)
    return "$kindLabel · $balance по курсу ЦБ"
}
