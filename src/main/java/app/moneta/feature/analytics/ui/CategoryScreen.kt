/*
 * Renders the detail report for one category as a lazy list inside ReportScaffold: a view model
 * keyed by category and tag loads the report through book.category with a three-month average as
 * the comparison base, and each ready result becomes list items. The bar chart writes the selected
 * month index into saveable state, and SelectedMonth reads it through the clamped focused value.
 * The tag filter lives in the model's params rather than the route, so removing the chip reloads
 * the report untagged, and later links to operation lists follow the current filter. The trend
 * plate links to the "why" breakdown, and each subcategory row links to its own operation list.
 */
package app.moneta.feature.analytics.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.moneta.core.analytics.AnalyticsPeriod
import app.moneta.core.analytics.report.CategoryDetail
import app.moneta.core.analytics.report.CategoryTrend
import app.moneta.core.analytics.report.ComparisonBase
import app.moneta.core.analytics.report.TrendDirection
import app.moneta.core.analytics.report.category
import app.moneta.core.designsystem.chart.BarChart
import app.moneta.core.designsystem.chart.BarGroup
import app.moneta.core.designsystem.component.MtExtendedFab
import app.moneta.core.designsystem.component.CategoryAvatar
import app.moneta.core.designsystem.component.ShareBarRow
import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.withCurrencyGlyphs
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.tag.TagId
import app.moneta.core.navigation.AnalyticsCategoryRoute
import app.moneta.core.navigation.AnalyticsOpsRoute
import app.moneta.core.navigation.AnalyticsWhyRoute
import app.moneta.feature.analytics.navigation.ReportNav
import app.moneta.feature.analytics.navigation.reportViewModel
import app.moneta.feature.analytics.state.ReportData
import app.moneta.feature.analytics.state.ReportState
import app.moneta.feature.analytics.state.RuMonths
import app.moneta.feature.analytics.state.label

import kotlin.uuid.Uuid

/**
 * Детализация одной категории: столбики по месяцам с выбранным месяцем, легенда,
 * тренд (ведёт на «Почему») и подкатегории.
 */
@Composable
internal fun CategoryScreen(route: AnalyticsCategoryRoute, nav: ReportNav) {
    // Uuid.parse throws on a string that is not a valid UUID, so the route must carry a
    // well-formed category id and, if present, a well-formed tag id.
    val categoryId = CategoryId(Uuid.parse(route.categoryId))
    val tagId = route.tagId?.let { TagId(Uuid.parse(it)) }
    // The key holds both raw route values, so each category and tag pair gets its own model;
    // without a tag the key ends in "-null". The loader uses its own tag argument instead of the
    // route's tagId, so clearing params through updateParams changes what is queried.
    val model = reportViewModel(
        key = "category-${route.categoryId}-${route.tagId}",
        initialParams = tagId,
    ) { book, period, tag ->
        book.category(categoryId, period, ComparisonBase.AVERAGE_3, tag)
    }
    val state by model.state.collectAsStateWithLifecycle()
    val scopeTagId by model.params.collectAsStateWithLifecycle()
    // This is taken from the live params, so after the chip is removed the operations links open
    // without a tag even though the route still has one.
    val navTag = scopeTagId?.value?.toString()
    val ready = state as? ReportState.Ready
    val refs = ready?.data?.refs
    // The title stays empty until a Ready state supplies refs, and it also stays empty while
    // loading or on error.
    val title = refs?.categoryName(categoryId).orEmpty()
    // Выбранный столбик сбрасывается при смене периода; по умолчанию — последний месяц.
    val selected = rememberSaveable(ready?.data?.period?.lastMonth?.toString()) { mutableStateOf<Int?>(null) }
    // A plain val, unlike the delegated scopeTagId, can be smart-cast to non-null inside the
    // belowPeriod lambda.
    val chipTagId = scopeTagId

    // titleLeading and belowPeriod are passed as null, not as empty lambdas, when their data is
    // missing, which lets the scaffold leave those slots out.
    ReportScaffold(
        title = title,
        state = state,
        onBack = nav.back,
        onPeriodChange = model::setPeriod,
        titleLeading = if (refs == null) null else {
            {
                val avatar = refs.avatar(categoryId)
                CategoryAvatar(
                    icon = avatar.icon,
                    color = avatar.color,
                    size = 32.dp,
                    iconSize = 18.dp,
                )
            }
        },
        belowPeriod = if (chipTagId == null) null else {
            { d ->
                // Чип активной метки; снятие сбрасывает фильтр по метке.
                RemovableChip(
                    label = "#${d.refs.tagName(chipTagId).orEmpty()}",
                    onRemove = { model.updateParams { null } },
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
                )
            }
        },
        fab = { d ->
            MtExtendedFab(
                text = "Операции · ${d.report.operationCount}",
                onClick = {
                    nav.open(
                        AnalyticsOpsRoute(
                            categoryId = route.categoryId,
                            tagId = navTag,
                        ),
                    )
                },
                icon = "receipt_long",
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(16.dp),
            )
        },
        contentPadding = PaddingValues(start = 16.dp, top = 0.dp, end = 16.dp, bottom = FabListPadding),
    ) { d ->
        val cat = d.report
        // A null selection means the last month. coerceIn pulls a stale index back into range: a
        // saved 11 with only 6 months gives 5. This needs months to be non-empty, because
        // lastIndex would be -1.
        val focused = (selected.value ?: cat.months.lastIndex).coerceIn(0, cat.months.lastIndex)

        item(key = "selected") { SelectedMonth(d, focused) }
        item(key = "chart") {
            // There is one bar per month with a single value each. The partial flag marks a month
            // that is not yet complete, and whole() gives the amount the chart scales.
            val groups = cat.months.map { m ->
                BarGroup(
                    label = RuMonths.short(m.month),
                    values = listOf(m.amount.whole()),
                    partial = m.isPartial,
                )
            }
            // A single colour, which matches the one value in each BarGroup.
            val colors = listOf(MonetaTheme.extendedColors.chartExpense)
            BarChart(
                groups = groups,
                colors = colors,
                contentDescription = "${d.refs.categoryName(categoryId)} по месяцам, " +
                    "${RuMonths.range(cat.months.first().month, cat.months.last().month)}",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                selectedIndex = focused,
                onSelect = { selected.value = it },
                average = cat.average3?.whole(),
                groupDescription = { i ->
                    val c = cat.months[i]
                    "${RuMonths.nominative(c.month)} ${c.month.year}: ${c.amount.text()}"
                },
            )
        }
        item(key = "legend") { CategoryLegend(cat) }

        // The trend item is added only when a trend exists and its direction is not NONE, so
        // TrendPlate only receives rising or falling trends.
        cat.trend?.takeIf { it.direction != TrendDirection.NONE }?.let { trend ->
            item(key = "trend") {
                TrendPlate(
                    trend = trend,
                    // Тренд ведёт на разбор «Почему?», а не к списку операций.
                    onClick = { nav.open(AnalyticsWhyRoute(route.categoryId)) },
                )
            }
        }

        // «Без подкатегории» — операции самой категории, строкой в том же списке.
        // Без настоящих подкатегорий секция не показывается.
        val subcategories = cat.subcategories.filterNot { it.isParentItself && it.operationCount == 0 }
        // The filter drops the "without subcategory" row when it has no operations. The section
        // then needs at least one real subcategory: a list holding only the parent row is hidden.
        if (subcategories.isNotEmpty() && !subcategories.all { it.isParentItself }) {
            // Длина полоски — относительно самой большой суммы.
            val maxShown = subcategories.maxOfOrNull { it.amount.amountMinor }?.takeIf { it > 0 }
            // «к среднему» — если у подкатегорий есть дельты.
            val hasBaseline = cat.subcategories.any { it.delta != null }
            // hasBaseline checks the unfiltered list, so a delta on a dropped parent row still
            // shows the "к среднему" header.
            item(key = "subs-head") {
                val month = d.period as? AnalyticsPeriod.Month
                // A single-month period reads as the lowercase month name, and any other period
                // falls back to its own label.
                val monthForm = month?.let { RuMonths.lowerNominative(it.month) } ?: d.period.label()
                ReportSectionHeader(
                    title = "Подкатегории · $monthForm",
                    trailing = if (hasBaseline) "к среднему" else null,
                )
            }
            // Each subcategory is a separate lazy item, so its key has to be unique within the
            // list.
            for (s in subcategories) {
                // isParentItself is part of the key so the parent's own row stays distinct from
                // any other row with the same categoryId.
                item(key = "sub-${s.categoryId}-${s.isParentItself}") {
                    // The fraction is the amount divided by the largest shown amount: 500 and 200
                    // minor units give 1.0 and 0.4. When no amount is positive, maxShown is null,
                    // the divisor becomes 1, and coerceIn keeps the bar inside 0..1.
                    // includeSubcategories = false makes the parent row list only the category's
                    // own operations.
                    ShareBarRow(
                        title = if (s.isParentItself) "Без подкатегории" else d.refs.categoryName(s.categoryId),
                        amountText = s.amount.text(),
                        fraction = (s.amount.amountMinor.toFloat() / (maxShown?.toFloat() ?: 1f)).coerceIn(0f, 1f),
                        modifier = Modifier.padding(vertical = 6.dp),
                        shareText = operationsCount(s.operationCount),
                        delta = s.delta?.toDeltaValue(),
                        amountWidth = 96.dp,
                        onClick = {
                            nav.open(
                                AnalyticsOpsRoute(
                                    categoryId = s.categoryId.value.toString(),
                                    includeSubcategories = false,
                                    tagId = navTag,
                                ),
                            )
                        },
                    )
                }
            }
        }
    }
}

/** Выбранный месяц: заголовок, сумма и пояснение. */
@Composable
private fun SelectedMonth(d: ReportData<CategoryDetail>, index: Int) {
    // Shows the heading, amount and note for the month at index, which the caller has already
    // clamped into range.
    val colors = MonetaTheme.colors
    val cat = d.report
    val month = cat.months[index]
    // The last month serves as the reference "current" month, which monthHeading uses together
    // with the clip date.
    val current = cat.months.last()
    // This is true only when the focused bar is the last month and the period is a single month.
    // Otherwise the note compares the month with the average.
    val isFocusedNow = index == cat.months.lastIndex &&
        d.period is AnalyticsPeriod.Month
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            text = monthHeading(month.month, month.isPartial, cat.clip.through, current.month),
            style = MonetaTheme.typography.labelMedium,
            color = colors.onSurfaceVariant,
        )
        Text(
            text = month.amount.text().withCurrencyGlyphs(),
            style = MonetaTheme.amountTypography.large,
            color = colors.onSurface,
            softWrap = false,
            maxLines = 1,
        )
        // Для последнего месяца при помесячном периоде — движение и доля;
        // иначе — сравнение со средним.
        val note = if (isFocusedNow) {
            categoryPeriodNote(cat.delta, cat.shareOfAll, cat.clip)
        } else {
            againstAverageNote(month.amount, cat.average3)
        }
        // When the chosen note builder returns an empty string, the third line is left out
        // entirely.
        if (note.isNotEmpty()) {
            Text(
                text = note.withCurrencyGlyphs(),
                style = MonetaTheme.typography.bodySmall,
                color = colors.onSurfaceVariant,
            )
        }
    }
}

/** Легенда столбиков категории: средняя (пунктир) и неполный месяц (штриховая рамка). */
@Composable
private fun CategoryLegend(cat: CategoryDetail) {
    // Builds at most two legend entries: the average line and the partial month.
    val colors = MonetaTheme.colors
    val current = cat.months.last()
    val entries = buildList {
        // The average covers the three months before the last one, indexes lastIndex-3 to
        // lastIndex-1: with 12 months that is months 8 to 10. So a non-null average3 needs at
        // least four months.
        cat.average3?.let { avg ->
            val from = cat.months[cat.months.lastIndex - 3].month
            val to = cat.months[cat.months.lastIndex - 1].month
            add(LegendMark.DashedLine(colors.onSurface) to "среднее ${shortRange(from, to)} · ${avg.number()}")
        }
        // A partial current month is labelled with the day the data is clipped at, taken from
        // clip.through.
        if (current.isPartial) add(
            LegendMark.DashedBox(MonetaTheme.extendedColors.chartExpense) to
                "${RuMonths.lowerNominative(current.month)} по ${cat.clip.through.day}-е",
        )
    }
    // When there is neither an average nor a partial month, no legend is drawn.
    if (entries.isNotEmpty()) {
        OverviewLegend(items = entries, modifier = Modifier.padding(top = 8.dp))
    }
}

/** Плашка тренда; клик открывает разбор причины. */
@Composable
private fun TrendPlate(trend: CategoryTrend, onClick: () -> Unit) {
    val colors = MonetaTheme.colors
    // Any direction other than RISING is shown as falling. This is safe here because the caller
    // never passes NONE.
    val rising = trend.direction == TrendDirection.RISING
    // clip comes before background so the fill takes the rounded shape. clickable sits before the
    // inner padding, so the whole padded plate responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .clip(MtShapes.md)
            .background(colors.surfaceContainerLow)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MtIcon(if (rising) "trending_up" else "trending_down", tint = colors.onSurfaceVariant)
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = trendPlateTitle(trend.direction, trend.streakMonths).orEmpty(),
                style = MonetaTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                color = colors.onSurface,
            )
            // AmountSign.Explicit keeps the sign on the monthly slope, and the wording after it
            // changes with the direction.
            Text(
                text = ("${trend.slopePerMonth.text(AmountSign.Explicit)} в месяц · " +
                    if (rising) "почему выросло" else "что изменилось").withCurrencyGlyphs(),
                style = MonetaTheme.typography.bodySmall,
                color = colors.onSurfaceVariant,
            )
        }
        // The chevron marks the plate as a link to the "why" screen.
        MtIcon("chevron_right", tint = colors.onSurfaceVariant)
    }
}
