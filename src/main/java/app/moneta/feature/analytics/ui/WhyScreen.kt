/*
 * Builds the «Почему выросло» screen for one category and one comparison base. A view model keyed
 * by the route computes one WhyData value: the why report for the selected period plus, for each
 * payee in that report, a count of its expense flows. ReportScaffold then adds items in order:
 * header, bars, frequency section, and, when their conditions hold, the subcategory and payee
 * sections. A null report instead produces a single short-history note. Rows in the subcategory
 * and payee sections call WhyOpenHandler, which gets a payee id or null, a category id and a flag.
 */
package app.moneta.feature.analytics.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.moneta.core.analytics.AnalyticsFlowFilter
import app.moneta.core.analytics.AnalyticsPeriod
import app.moneta.core.analytics.FlowType
import app.moneta.core.analytics.PeriodClip
import app.moneta.core.analytics.flows
import app.moneta.core.analytics.report.ComparisonBase
import app.moneta.core.analytics.report.PayeeDelta
import app.moneta.core.analytics.report.SubcategoryShare
import app.moneta.core.analytics.report.WhyReport
import app.moneta.core.analytics.report.why
import app.moneta.core.designsystem.component.CategoryAvatar
import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.ruPlural
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.withCurrencyGlyphs
import app.moneta.core.model.category.CategoryId
import app.moneta.core.navigation.AnalyticsWhyRoute
import app.moneta.feature.analytics.navigation.ReportNav
import app.moneta.feature.analytics.navigation.reportViewModel
import app.moneta.feature.analytics.state.ReportData
import app.moneta.feature.analytics.state.RuMonths
import app.moneta.feature.analytics.state.label

import java.util.Locale

import kotlin.math.roundToInt
import kotlin.uuid.Uuid

/**
 * Limits how many payee rows are drawn; the footer line below the list still reports all
 * operations of the report.
 */
private const val MAX_PAYEES = 6

// Rounded only on the end side.
private val BarShape = RoundedCornerShape(0.dp, 4.dp, 4.dp, 0.dp)

/**
 * «Почему выросло» for one category: explains the change of its spending
 * against the comparison base given by the route.
 *
 * The whole screen renders from one [why] report value, so the total,
 * the subcategory list, the payee list, the bars and the prose agree.
 */
@Composable
fun WhyScreen(route: AnalyticsWhyRoute, nav: ReportNav) {
    // Uuid.parse throws on a malformed id, and the enum valueOf throws on an unknown base name, so
    // a bad route fails here before any loading starts.
    val categoryId = CategoryId(Uuid.parse(route.categoryId))
    val base = ComparisonBase.valueOf(route.base)
    // The key combines category and base, so each pair gets its own view model; the params are
    // Unit and the lambda ignores its third argument.
    val state = reportViewModel(
        key = "why-${route.categoryId}-${route.base}",
        initialParams = Unit,
    ) { book, period, _ ->
        val report = book.why(categoryId, period, base)
        // Counts are built only when the report exists, with one flows query per payee. Only
        // EXPENSE flows are counted. If a payee id repeats, associate keeps the last entry.
        val counts = report?.payees?.associate { delta ->
            val flows = book.flows(
                AnalyticsFlowFilter(
                    period = period,
                    categoryId = categoryId,
                    payeeId = delta.payeeId,
                ),
            )
            delta.payeeId to flows.flows.count { f -> f.type == FlowType.EXPENSE }
        }
        // A null report gives a null counts map, which orEmpty turns into an empty one, so WhyData
        // always holds a map.
        WhyData(report, counts.orEmpty())
    }.state.collectAsStateWithLifecycle().value

    ReportScaffold(
        title = "Почему выросло",
        state = state,
        onBack = nav.back,
        onPeriodChange = null,
        verticalSpacing = 12.dp,
    ) { data ->
        val r = data.report.report
        // A null report is shown only as the short-history note; the return below stops any other
        // item from being added.
        if (r == null) {
            item(key = "short") {
                CenteredNote(
                    "history",
                    "Мало истории",
                    "Чтобы понять, почему выросли расходы на «${data.refs.categoryName(categoryId)}», " +
                        "нужно сравнить с прошлыми месяцами — их пока нет в истории.",
                )
            }
            return@ReportScaffold
        }
        // One handler serves both drill-down kinds: subcategory rows pass a null payee and false,
        // payee rows pass the payee, the screen's category and true.
        val open = WhyOpenHandler(nav)
        item(key = "head") { WhyHeader(report = r, data = data) }
        item(key = "bars") { WhyBars(report = r, period = data.period) }
        item(key = "freq") { FrequencySection(report = r) }
        // The section is skipped only when there is a single share and it is the parent's own
        // operations. One share that is a real subcategory still shows, as do two or more shares.
        if (r.subcategories.size > 1 || r.subcategories.any { !it.isParentItself }) {
            item(key = "subs") {
                ReportSection("По подкатегориям") {
                    r.subcategories.forEach { share ->
                        SubcategoryLine(share, data) {
                            open(null, share.categoryId, false)
                        }
                    }
                }
            }
        }
        // The section also appears with no payees as long as there are operations, so the footer
        // can still read, for example, "0 операций из 5".
        if (r.payees.isNotEmpty() || r.operationCount > 0) {
            item(key = "payees") {
                ReportSection("Где тратили") {
                    // take keeps the report's order, so the first six payees as ranked by the
                    // report are shown.
                    r.payees.take(MAX_PAYEES).forEach { delta ->
                        PayeeLine(delta, data.report.payeeCounts[delta.payeeId] ?: 0, data) {
                            open(delta.payeeId, categoryId, true)
                        }
                    }
                    // How many of the operations have a payee at all.
                    Text(
                        "Получатель указан у ${r.operationsWithPayee} " +
                            "${ruPlural(r.operationsWithPayee, "операции", "операций", "операций")} " +
                            "из ${r.operationCount}.",
                        color = MonetaTheme.colors.onSurfaceVariant,
                        style = MonetaTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * For a month the caption uses the lowercase month name. A partial clip adds the last covered day,
 * e.g. a clip through the 14th gives "… по 14-е". Any other period uses its label().
 */
private fun whyCaption(name: String, clip: PeriodClip): String {
    val period = clip.period
    return "$name · " + if (period is AnalyticsPeriod.Month) {
        RuMonths.lowerNominative(period.month) + if (clip.isPartial) " по ${clip.through.day}-е" else ""
    } else {
        period.label()
    }
}

/**
 * The base label gets a lowercase first letter so it reads mid-sentence. Only AVERAGE_3 adds the
 * averaged months in parentheses, and only when averageMonths returns something.
 */
fun whyBaseCaption(base: ComparisonBase, clip: PeriodClip): String {
    val label = baseLabel(base, clip).replaceFirstChar { it.lowercase(Locale.ROOT) }
    val months = averageMonths(clip.period, true)
    if (base == ComparisonBase.AVERAGE_3 && months != null) {
        return "$label ($months)"
    }
    return label
}

/** Category avatar, the category and period caption, and the signed difference. */
@Composable
private fun WhyHeader(report: WhyReport, data: ReportData<WhyData>) {
    val colors = MonetaTheme.colors
    val avatar = data.refs.avatar(report.categoryId)
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CategoryAvatar(avatar.icon, avatar.color)
        Column {
            // Category and period on a single line.
            Text(
                whyCaption(data.refs.categoryName(report.categoryId), report.clip),
                color = colors.onSurfaceVariant,
                style = MonetaTheme.typography.bodyMedium,
                maxLines = 1,
            )
            // Always signed, followed by what it is compared against;
            // kept on one line.
            val suffix = whyDeltaSuffix(report.base, report.clip.period)
            Text(
                buildAnnotatedString {
                    // The difference always carries an explicit sign. The suffix follows in a
                    // smaller, regular-weight span, so only the amount stands out.
                    append(withCurrencyGlyphs(report.delta.diff.text(AmountSign.Explicit)))
                    withStyle(
                        SpanStyle(
                            color = colors.onSurfaceVariant,
                            fontSize = MonetaTheme.typography.bodyMedium.fontSize,
                            fontWeight = FontWeight.Normal,
                        ),
                    ) { append(" $suffix") }
                },
                color = colors.onSurface,
                softWrap = false,
                maxLines = 1,
                style = MonetaTheme.amountTypography.large,
            )
        }
    }
}

/** Base and current amounts as bars on one shared scale. */
@Composable
private fun WhyBars(report: WhyReport, period: AnalyticsPeriod) {
    val colors = MonetaTheme.colors
    // Minor units are turned into floats only to get ratios. The larger amount sets the scale, and
    // the 1f floor prevents division by zero. Example: base 12000 and current 18000 give fractions
    // 0.67 and 1.0; two zeros give 0 and 0.
    val base = report.delta.base.amountMinor.toFloat()
    val current = report.delta.current.amountMinor.toFloat()
    val scale = maxOf(base, current, 1f)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The exact values are printed beside the bars.
        BarCaption(
            whyBaseCaption(report.base, report.clip),
            report.delta.base.text(),
            colors.onSurfaceVariant,
        )
        // The base bar is the dimmed one and is drawn above the current bar, which uses the
        // expense chart colour.
        Bar(fraction = base / scale, color = colors.onSurfaceVariant, alpha = 0.45f)
        Bar(fraction = current / scale, color = MonetaTheme.extendedColors.chartExpense)
        // Outside month periods there is no month name to show, so the current bar is labelled
        // "сейчас".
        val now = (period as? AnalyticsPeriod.Month)
            ?.let { RuMonths.lowerNominative(it.month) }
            ?: "сейчас"
        BarCaption(now, report.delta.current.text(), colors.onSurface)
    }
}

@Composable
private fun BarCaption(label: String, amount: String, amountColor: Color) {
    // SpaceBetween pushes the label to the start and the amount to the end of the full-width row.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            label,
            color = MonetaTheme.colors.onSurfaceVariant,
            style = MonetaTheme.typography.bodySmall,
            maxLines = 1,
        )
        NumberText(amount, style = MonetaTheme.typography.bodySmall, color = amountColor)
    }
}

@Composable
private fun Bar(
    fraction: Float,
    color: Color,
    alpha: Float = 1f,
) {
    // The outer box is the full-width track, so an empty or short bar still shows its whole scale.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(10.dp)
            .clip(BarShape)
            .background(MonetaTheme.colors.surfaceContainerHighest),
    ) {
        // Zero or negative fractions draw no fill. Positive ones are clamped to at least 0.01, so
        // a tiny amount still leaves a visible sliver, and values above 1 are capped. The alpha
        // applies only to the fill, not to the track.
        if (fraction > 0f) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction.coerceIn(0.01f, 1f))
                    .fillMaxHeight()
                    .clip(BarShape)
                    .alpha(alpha)
                    .background(color),
            )
        }
    }
}

@Composable
private fun FrequencySection(report: WhyReport) {
    // The count change is rounded to a whole number before it reaches the verdict. For example, a
    // base of 4.3 and a current of 7 give 2.7, which becomes 3.
    val verdict = whyVerdict(
        report.frequencyEffect,
        report.ticketEffect,
        (report.countCurrent - report.countBase).roundToInt(),
    )
    val colors = MonetaTheme.colors
    ReportSection("Чаще или дороже", spacing = 8.dp) {
        // Usual on the left, now on the right.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The header row has an empty label so its two captions sit above the value columns.
            FrequencyRow("", usual = "обычно", now = "сейчас", header = true)
            FrequencyRow(
                "Операций",
                usual = countText(report.countBase),
                now = report.countCurrent.toString(),
            )
            FrequencyRow(
                "Средний чек",
                usual = report.ticketBase?.number() ?: "—",
                now = report.ticketCurrent?.number() ?: "—",
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            MtIcon("lightbulb", size = 16.dp, tint = colors.onSurface)
            Text(
                buildAnnotatedString {
                    // The verdict's head is set in semibold on-surface colour; its body text gets
                    // currency glyphs and the paragraph's muted colour.
                    withStyle(
                        SpanStyle(
                            color = colors.onSurface,
                            fontWeight = FontWeight.SemiBold,
                        ),
                    ) { append(verdict.head) }
                    append(" ")
                    append(withCurrencyGlyphs(verdict.text))
                },
                color = colors.onSurfaceVariant,
                style = MonetaTheme.typography.bodySmall,
            )
        }
    }
}

/** A whole count is shown without a decimal, any other with one. */
private fun countText(value: Double): String {
    // The check works on the value rounded to tenths, so anything within 0.05 of a whole number
    // prints as that whole number. For example, 3.96 gives 40 tenths and prints "4", while 4.3
    // goes through oneDecimal.
    val tenths = (10.0 * value).roundToInt()
    return if (tenths % 10 == 0) {
        (tenths / 10).toString()
    } else {
        oneDecimal(value)
    }
}

/**
 * Usual vs. now in a grid: the value columns have a fixed width, so the
 * values of all rows end up under each other regardless of their length.
 */
@Composable
private fun FrequencyRow(
    label: String,
    usual: String,
    now: String,
    header: Boolean = false,
) {
    val colors = MonetaTheme.colors
    val typography = MonetaTheme.typography
    // The header switches only the value columns to the smaller style; the label keeps bodyMedium
    // in every row.
    val style = if (header) typography.bodySmall else typography.bodyMedium
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The weighted label takes all leftover width, which keeps both 64 dp value columns pinned
        // to the end of the row.
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = colors.onSurface,
            style = typography.bodyMedium,
            maxLines = 1,
        )
        NumberText(
            usual,
            Modifier.width(64.dp),
            style.copy(textAlign = TextAlign.End),
            color = colors.onSurfaceVariant,
        )
        // Current values are bold and full-colour in data rows; the header keeps them muted and
        // regular.
        NumberText(
            now,
            Modifier.width(64.dp),
            style.copy(textAlign = TextAlign.End),
            color = if (header) colors.onSurfaceVariant else colors.onSurface,
            bold = !header,
        )
    }
}

/** A clickable row with a right-aligned number and a chevron. */
@Composable
private fun DrillRow(onClick: () -> Unit, delta: String, content: @Composable () -> Unit) {
    val colors = MonetaTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted box lets the content shrink, so the number and chevron always keep their
        // place at the end of the row.
        Box(modifier = Modifier.weight(1f)) { content() }
        NumberText(delta, style = MonetaTheme.typography.bodyMedium, bold = true)
        MtIcon("chevron_right", size = 20.dp, tint = colors.onSurfaceVariant)
    }
}

@Composable
private fun SubcategoryLine(
    sub: SubcategoryShare,
    data: ReportData<WhyData>,
    onClick: () -> Unit,
) {
    val colors = MonetaTheme.colors
    // The parent category's own operations.
    val name = if (sub.isParentItself) {
        "Без подкатегории"
    } else {
        data.refs.categoryName(sub.categoryId)
    }
    val delta = sub.delta
    // With a delta the row shows the base and current amounts joined by an arrow; without one it
    // shows only the share's amount.
    val amounts = if (delta != null) {
        "${delta.base.number(AmountSign.Auto)} → ${delta.current.number(AmountSign.Auto)}"
    } else {
        sub.amount.number(AmountSign.Auto)
    }
    // The end metric is empty when there is no delta, "новая" for a new subcategory, and otherwise
    // the explicitly signed difference.
    val metric = when {
        delta == null -> ""
        delta.isNew -> "новая"
        else -> delta.diff.number(AmountSign.Explicit)
    }
    DrillRow(onClick, metric) {
        Text(
            buildAnnotatedString {
                append(name)
                append(" ")
                withStyle(
                    SpanStyle(
                        color = colors.onSurfaceVariant,
                        fontSize = MonetaTheme.typography.bodySmall.fontSize,
                    ),
                ) { append(withCurrencyGlyphs(amounts)) }
            },
            color = colors.onSurface,
            style = MonetaTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun PayeeLine(
    payee: PayeeDelta,
    count: Int,
    data: ReportData<WhyData>,
    onClick: () -> Unit,
) {
    val colors = MonetaTheme.colors
    // A payee with no name from the refs is listed under a placeholder title, but it stays
    // clickable.
    val title = data.refs.payeeName(payee.payeeId) ?: "Без названия"
    DrillRow(onClick, payee.delta.diff.number(AmountSign.Explicit)) {
        Column {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Using weight with fill false lets a long title shrink and ellipsize so the mark
                // stays visible, while a short title keeps its natural width.
                Text(
                    title,
                    modifier = Modifier.weight(1f, fill = false),
                    color = colors.onSurface,
                    style = MonetaTheme.typography.bodyMedium,
                    maxLines = 1,
                )
                // Marks a newly appearing payee.
                if (payee.delta.isNew) {
                    MarkLabel("новое место")
                }
            }
            // Number of expense operations, shown only when there are any.
            if (count > 0) {
                Text(
                    timesText(count),
                    color = colors.onSurfaceVariant,
                    style = MonetaTheme.typography.bodySmall,
                )
            }
        }
    }
}
