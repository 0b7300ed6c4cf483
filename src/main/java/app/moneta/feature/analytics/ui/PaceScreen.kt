/*
 * Shows a month-pace report: spending accumulated day by day in the current month against a base
 * (the previous month or a three-month average), either for all spending or for one envelope.
 * PaceScreen creates a report view model whose loader lambda builds a PaceReport from the params'
 * base and, when an envelope is set, an EnvelopePaceDetail as well. Changing params through
 * updateParams switches the base or the envelope within that model. The scaffold content adds a
 * chip, a head, a base switch, the chart and legend, and then either a ranked envelope list or the
 * envelope card with an operations link. PaceHead, PaceChart and EnvelopeCard use envelope values
 * instead of report values whenever a detail is present.
 */
package app.moneta.feature.analytics.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.moneta.core.analytics.report.EnvelopePaceDetail
import app.moneta.core.analytics.report.PaceBase
import app.moneta.core.analytics.report.PaceReport
import app.moneta.core.analytics.report.envelopePace
import app.moneta.core.analytics.report.pace
import app.moneta.core.designsystem.chart.AxisLabel
import app.moneta.core.designsystem.chart.ChartGuide
import app.moneta.core.designsystem.chart.LineChart
import app.moneta.core.designsystem.chart.LineSeries
import app.moneta.core.designsystem.chart.ScrubTooltip
import app.moneta.core.designsystem.component.MtSegmentedButton
import app.moneta.core.designsystem.component.PaceProgress
import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.ruPlural
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.withCurrencyGlyphs
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.money.Money
import app.moneta.core.navigation.AnalyticsOpsRoute
import app.moneta.core.navigation.AnalyticsPaceRoute
import app.moneta.feature.analytics.navigation.ReportNav
import app.moneta.feature.analytics.navigation.reportViewModel
import app.moneta.feature.analytics.state.AnalyticsRefs
import app.moneta.feature.analytics.state.RuMonths

import kotlin.uuid.Uuid

/**
 * «Темп месяца»: накопленные траты за месяц по дням относительно базы
 * (прошлый месяц или среднее за 3).
 */
@Composable
public fun PaceScreen(
    route: AnalyticsPaceRoute,
    nav: ReportNav,
) {
    // The route carries the category as a string; it is parsed with Uuid.parse, which throws on a
    // malformed value, and a null category opens the overall view.
    val envelopeId = route.categoryId?.let { CategoryId(Uuid.parse(it)) }
    // Ключ отчёта включает разрез из маршрута: у каждого разреза своя сессия.
    val model =
        reportViewModel(
            key = "pace-${route.categoryId}",
            initialParams = PaceParams(base = PaceBase.PREVIOUS_MONTH, envelope = envelopeId),
        ) { book, period, p ->
            PaceData(
                report = book.pace(period, p.base),
                envelope = p.envelope?.let { book.envelopePace(it, period, p.base) },
            )
        }
    // State and params are collected separately, so the picked envelope and the selected base are
    // read from params rather than from the loaded data.
    val state by model.state.collectAsStateWithLifecycle()
    val params by model.params.collectAsStateWithLifecycle()

    ReportScaffold(
        title = "Темп месяца",
        state = state,
        onBack = nav.back,
        onPeriodChange = model::setPeriod,
        contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 16.dp),
        verticalSpacing = 8.dp,
    ) { data ->
        val report = data.report.report
        // The picked id and the loaded detail can disagree: an envelope can be picked while
        // envelopePace returned null, which is the not-started case below.
        val pickedEnvelope = params.envelope
        val envelope = data.report.envelope
        if (pickedEnvelope != null) {
            item(key = "chip") {
                // Чип разреза: снятие возвращает к общему расходу
                RemovableChip(
                    label = "Конверт «${data.refs.categoryName(pickedEnvelope)}»",
                    onRemove = {
                        model.updateParams { it.copy(envelope = null) }
                    },
                    avatar = data.refs.avatar(pickedEnvelope),
                )
            }
        }
        item(key = "head") { PaceHead(report, pickedEnvelope, envelope, data.refs) }
        item(key = "base") {
            // The selected index comes from the base's ordinal, and a tap maps back through
            // PaceBase.entries[i], so the two labels must stay in the same order as the enum's
            // entries.
            MtSegmentedButton(
                options = listOf("Прошлый месяц", "Среднее за 3 мес."),
                selectedIndex = params.base.ordinal,
                onSelect = { i ->
                    model.updateParams { it.copy(base = PaceBase.entries[i]) }
                },
            )
        }

        // Разрез выбран, но данных по нему нет — картинку строить не из чего.
        if (pickedEnvelope != null && envelope == null) {
            // The early return stops the builder, so only the chip, head, base switch and this
            // note are shown; the chart, legend and envelope items are skipped.
            item(key = "not-started") { PaceNotStartedNote() }
            return@ReportScaffold
        }

        item(key = "chart") { PaceChart(report, envelope) }

        item(key = "legend") {
            val colors = MonetaTheme.colors
            val currentMonthName = RuMonths.lowerNominative(report.month)
            // The note appears only for a partial month. For example, with data through the 14th
            // of a 30-day month the label reads "<month>, по 14-е".
            val monthNote =
                if (report.through < report.month.lastDay) ", по ${report.through.day}-е" else ""
            OverviewLegend(
                buildList {
                    // Легенда описывает ОБЕ линии картинки, не только месяц
                    add(
                        LegendMark.Line(MonetaTheme.extendedColors.chartExpense) to "$currentMonthName$monthNote",
                    )
                    // The legend's base entry depends on baseMonthsUsed, while the chart draws its
                    // base line when the base series is non-empty; these are separate conditions.
                    if (report.baseMonthsUsed > 0) {
                        add(
                            LegendMark.DashedLine(colors.onSurfaceVariant) to
                                paceBaseName(report.month, report.base, report.baseMonthsUsed),
                        )
                    }
                },
            )
        }

        if (pickedEnvelope == null) {
            // Без разреза — список конвертов под картинкой; строка открывает разрез.
            item(key = "env-head") {
                ReportSectionHeader(
                    title = "По конвертам",
                    trailing = "прошло ${percentText(report.elapsedRatio)} месяца",
                )
            }
            // The empty note is added alongside a zero-length items call, so no rows follow it.
            if (report.envelopes.isEmpty()) item(key = "env-empty") { PaceEnvEmptyNote() }
            // Envelopes are ranked by allocated amount, largest first; spending does not affect
            // the order.
            val ranked = report.envelopes.sortedByDescending { it.allocated.amountMinor }
            // Keys are built from the category id, so rows keep their identity when the ranking
            // changes.
            items(ranked.size, key = { "env-${ranked[it].categoryId.value}" }) { i ->
                val env = ranked[i]
                // A null spentRatio draws a full bar (1.0). progressPlan marks how much of the
                // month has elapsed, for comparison with the bar.
                PaceProgress(
                    name = data.refs.categoryName(env.categoryId),
                    avatar = data.refs.avatar(env.categoryId),
                    amount = number(env.spent),
                    limit = number(env.allocated),
                    progress = (env.spentRatio ?: 1.0).toFloat(),
                    progressPlan = env.elapsedRatio.toFloat(),
                    note = envelopePaceNote(env),
                    warning = env.isWarning,
                    onClick = {
                        model.updateParams {
                            // Tapping a row only sets the envelope param; the model key still
                            // comes from the route's category, so the same session is narrowed
                            // instead of a new one being opened.
                            it.copy(envelope = env.categoryId)
                        }
                    },
                )
            }
        } else {
            // Разрез по одному конверту: карточка сравнения и ссылка на операции.
            if (envelope != null) {
                item(key = "env-card") { EnvelopeCard(report, envelope) }
                item(key = "env-ops") {
                    // The operations link covers the whole report month, from its first day to its
                    // last, even when data runs only through an earlier day.
                    OverviewTextLink(
                        "Операции конверта",
                        onClick = {
                            nav.open(
                                AnalyticsOpsRoute(
                                    categoryId = pickedEnvelope.value.toString(),
                                    from = report.month.firstDay.toString(),
                                    to = report.month.lastDay.toString(),
                                ),
                            )
                        },
                    )
                }
            }
        }
    }
}

/** Сноска, когда бюджет на текущий месяц ещё не начат. */
@Composable
private fun PaceNotStartedNote() {
    OverviewInfoNote(
        text = "Бюджет на этот месяц не начат — темпа конверта нет.",
        modifier = Modifier.padding(top = 8.dp),
    )
}

/** Сноска о том, когда появится темп по конвертам. */
@Composable
private fun PaceEnvEmptyNote() {
    // This note appears only in the overall view, when the report lists no envelopes.
    OverviewInfoNote(
        text = "Бюджет на этот месяц не начат — темп по конвертам появится с первого месяца бюджета.",
    )
}

/** Шапка темпа: потрачено с начала месяца (общий расход либо разрез). */
@Composable
private fun PaceHead(
    report: PaceReport,
    envelopeId: CategoryId?,
    envelope: EnvelopePaceDetail?,
    refs: AnalyticsRefs,
) {
    val colors = MonetaTheme.colors
    val lastDay = RuMonths.day(report.through)
    // The envelope's spent amount takes priority; the overall amount is used when there is no
    // detail.
    val amount = envelope?.spent ?: report.spent
    // Нет заметки и нет истории для базы — так и пишем
    val note =
        when {
            // The overall view uses paceHeadNote. An envelope with a base through today gets the
            // difference note. Any other case yields null and falls through to the "nothing to
            // compare" text, which appears only when no base months were used.
            envelopeId == null -> paceHeadNote(report)
            envelope != null -> envelope.baseThroughDay?.let { envelopeHeadNote(report, amount, it) }
            else -> null
        } ?: if (report.baseMonthsUsed == 0) {
            "Сравнить не с чем — истории меньше месяца"
        } else {
            null
        }
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            text =
                if (envelope == null) "Потрачено с 1 по $lastDay" else {
                    "${refs.categoryName(envelope.categoryId)} · потрачено с 1 по $lastDay"
                },
            style = MonetaTheme.typography.labelMedium,
            color = colors.onSurfaceVariant,
        )
        Text(
            withCurrencyGlyphs(text(amount)),
            style = MonetaTheme.amountTypography.large,
            color = colors.onSurface,
            softWrap = false,
            maxLines = 1,
        )
        if (note != null) {
            Text(
                withCurrencyGlyphs(note),
                style = MonetaTheme.typography.bodySmall,
                color = colors.onSurfaceVariant,
            )
        }
    }
}

/** Заметка шапки разреза: разница с базой к этому дню и её доля в процентах. */
private fun envelopeHeadNote(
    report: PaceReport,
    spent: Money,
    base: Money,
): String {
    // The difference takes spent's currency. For example, spent 12 000 against a base of 10 000
    // gives diff 2 000 and a ratio of 0.2 for signedPercentText. A zero base drops the percentage
    // to avoid dividing by zero.
    val diff = Money(spent.amountMinor - base.amountMinor, spent.currency)
    val pct =
        if (base.amountMinor != 0L) {
            " (${signedPercentText(diff.amountMinor.toDouble() / base.amountMinor.toDouble())})"
        } else {
            ""
        }
    return "${moreOrLess(diff)}, ${paceBaseReference(report)}$pct"
}

/**
 * Картинка темпа: линия месяца против пунктирной линии базы. У разреза —
 * направляющая на уровне распределённого.
 */
@Composable
private fun PaceChart(
    report: PaceReport,
    envelope: EnvelopePaceDetail?,
) {
    val colors = MonetaTheme.colors
    val extendedColors = MonetaTheme.extendedColors
    // The x axis has one point per calendar day, so a 31-day month gives 31 indices, 0 to 30.
    val days = report.month.lastDay.day
    val series =
        envelope?.cumulative ?: report.cumulative
    val baseSeries =
        envelope?.baseCumulative ?: report.baseCumulative
    val partialMonth = report.through < report.month.lastDay
    val lines =
        buildList {
            add(
                LineSeries(
                    values = List(days) { i -> series.getOrNull(i)?.let(::whole) },
                    color = extendedColors.chartExpense,
                ),
            )
            // Линия базы — только если база есть
            if (baseSeries.isNotEmpty()) {
                // The base series is mapped as it is, without padding, so its own length decides
                // how far the dashed line reaches.
                add(
                    LineSeries(
                        values = baseSeries.map { whole(it) },
                        color = colors.onSurfaceVariant,
                        dashed = true,
                        width = 1.5.dp,
                    ),
                )
            }
        }
    // «Прошлый месяц» — этот месяц, сдвинутый на месяц назад
    val previousMonthName = RuMonths.lowerNominative(report.month.shiftedBy(-1))
    // In tooltips the base is named after the previous month, or "обычно" for the three-month
    // average.
    val baseLegendLabel = if (report.base == PaceBase.PREVIOUS_MONTH) previousMonthName else "обычно"
    val description =
        "Накопленные траты по дням: ${RuMonths.lowerNominative(report.month)} против " +
            paceBaseName(report.month, report.base, report.baseMonthsUsed)
    // Tick values are zero-based day indices and are labelled d+1 as day numbers. The
    // allocated-level guide is drawn only for an envelope. todayIndex marks the last point of a
    // partial month and becomes null when the series is empty.
    LineChart(
        series = lines,
        contentDescription = description,
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        xLabels = monthDayTicks(days).map { d -> AxisLabel(d, (d + 1).toString()) },
        height = 200.dp,
        guides =
            envelope?.let { detail ->
                listOf(
                    ChartGuide(
                        whole(detail.allocated),
                        colors.primary,
                        "распределено ${number(detail.allocated)}",
                    ),
                )
            }.orEmpty(),
        // Неполный месяц: отмечаем последний день с данными
        todayIndex = if (partialMonth) series.lastIndex.takeIf { it >= 0 } else null,
        tooltip = { i ->
            ScrubTooltip(
                RuMonths.day(dayOfMonth(report.month, i)),
                paceLines(series, baseSeries, report, baseLegendLabel, i),
            )
        },
        pointDescription = { i ->
            (
                listOf(RuMonths.day(dayOfMonth(report.month, i))) +
                    paceLines(series, baseSeries, report, baseLegendLabel, i)
            ).joinToString(", ")
        },
    )
}

/** Строки подсказки для дня: месяц и база, с суммами. */
private fun paceLines(
    series: List<Money>,
    baseSeries: List<Money>,
    report: PaceReport,
    baseLegendLabel: String,
    index: Int,
): List<String> =
    listOfNotNull(
        series.getOrNull(index)?.let { "${RuMonths.lowerNominative(report.month)} · ${text(it)}" },
        baseSeries.getOrNull(index)?.let { "$baseLegendLabel · ${text(it)}" },
    )

/** Карточка конверта в разрезе: распределено, потрачено, база и остаток. */
@Composable
private fun EnvelopeCard(
    report: PaceReport,
    e: EnvelopePaceDetail,
) {
    val colors = MonetaTheme.colors
    val extendedColors = MonetaTheme.extendedColors
    val previousMonthName = RuMonths.lowerNominative(report.month.shiftedBy(-1))
    val partialMonth = report.through < report.month.lastDay
    val throughDay = report.through.day
    // Examples: with the three-month average through the 14th the label is "Обычно к 14-му". With
    // the previous month, a partial month and a known baseDate it is "К <day>"; otherwise it is
    // "За <previous month>".
    val baseName: String =
        if (report.base == PaceBase.AVERAGE_3) {
            if (partialMonth) "Обычно к $throughDay-му" else "Обычно за месяц"
        } else if (partialMonth) {
            // Базу к тому же дню подписываем датой
            report.baseDate?.let { d -> "К ${RuMonths.day(d)}" } ?: "За $previousMonthName"
        } else {
            "За $previousMonthName"
        }
    // Overspending means a negative remainder. The warning flag comes from the matching row in
    // report.envelopes, not from the detail, and is suppressed once the envelope is overspent.
    val exceeded = e.remaining.amountMinor < 0
    val warning = !exceeded && report.envelopes.any { it.categoryId == e.categoryId && it.isWarning }
    val tertiary =
        when {
            exceeded -> "Перерасход"
            // A positive day count gets a plural form, so 3 gives "Осталось на 3 дня"; zero or
            // fewer days give plain "Осталось".
            e.daysLeft > 0 ->
                "Осталось на ${e.daysLeft} ${
                    ruPlural(e.daysLeft, "день", "дня", "дней")
                }"

            else -> "Осталось"
        }
    // Цвет остатка: перерасход, предупреждение или обычный
    val tertiaryColor =
        when {
            exceeded -> extendedColors.budgetOver
            warning -> extendedColors.budgetWarn
            else -> colors.onSurface
        }
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .clip(MtShapes.lg)
                .background(colors.surfaceContainerLow)
                .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        EnvelopeLine(
            "Распределено на ${RuMonths.lowerNominative(report.month)}",
            text(e.allocated),
        )
        EnvelopeLine(
            label = if (partialMonth) "Потрачено к $throughDay-му" else "Потрачено",
            value = text(e.spent, AmountSign.Auto),
        )
        // База к этому дню — если есть
        e.baseThroughDay?.let { EnvelopeLine(baseName, text(it, AmountSign.Auto)) }
        // Разделитель перед остатком
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(colors.outlineVariant),
        )
        // The remainder is shown as an absolute value, because the "Перерасход" label and the
        // color already carry its sign.
        EnvelopeLine(tertiary, text(e.remaining.abs()), tertiaryColor)
    }
}

/**
 * Draws one labelled amount row: the label takes the remaining width through weight, and the value
 * stays on one line. The default Color.Unspecified value color resolves to onSurface.
 */
@Composable
private fun EnvelopeLine(
    label: String,
    value: String,
    valueColor: Color = Color.Unspecified,
) {
    val colors = MonetaTheme.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            label,
            style = MonetaTheme.typography.bodyMedium,
            color = colors.onSurface,
            modifier = Modifier.weight(1f),
        )
        Text(
            withCurrencyGlyphs(value),
            style = MonetaTheme.amountTypography.small,
            color = if (valueColor == Color.Unspecified) colors.onSurface else valueColor,
            softWrap = false,
            maxLines = 1,
        )
    }
}
