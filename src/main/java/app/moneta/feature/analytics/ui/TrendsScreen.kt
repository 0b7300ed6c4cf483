/*
 * Renders the trends report screen. A report view model loads the trends report through
 * `book.trends(period, months)`, and `ReportScaffold` shows its state. The screen branches on the
 * report type. Too little history gives progress toward the required full months and a link to the
 * month comparison. A ready report gives span and category controls, rising and falling lists, a
 * row of categories without a trend, and a method note. The span is kept in the view model's
 * `params` and the category filter in saveable UI state. Both feed the list built here, and the
 * span also feeds each `TrendRow`'s bars and fitted line.
 */
package app.moneta.feature.analytics.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.moneta.core.analytics.report.CategoryTrend
import app.moneta.core.analytics.report.TrendsReport
import app.moneta.core.analytics.report.trends
import app.moneta.core.designsystem.chart.TrendBars
import app.moneta.core.designsystem.chart.TrendLine
import app.moneta.core.designsystem.component.ButtonVariant
import app.moneta.core.designsystem.component.MtButton
import app.moneta.core.designsystem.component.MtFilterChip
import app.moneta.core.designsystem.component.CategoryAvatar
import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.withCurrencyGlyphs
import app.moneta.core.navigation.AnalyticsCategoriesRoute
import app.moneta.core.navigation.AnalyticsCategoryRoute
import app.moneta.core.navigation.AnalyticsCompareRoute
import app.moneta.feature.analytics.navigation.ReportNav
import app.moneta.feature.analytics.navigation.reportViewModel
import app.moneta.feature.analytics.state.AnalyticsRefs
import app.moneta.feature.analytics.state.RuMonths

/** Months covered by the longer trends view. */
private const val LONG_SPAN = 12

/**
 * Entry composable for the trends route. All navigation goes through `nav`: back, month
 * comparison, a single category, or the categories report.
 */
@Composable
fun TrendsScreen(nav: ReportNav) {
    // The lambda is how the view model builds the report from the book, period and month count.
    // The 6 matches the short span that the span toggle switches back to.
    val vm = reportViewModel("trends", 6) { book, period, months -> book.trends(period, months) }
    val state by vm.state.collectAsStateWithLifecycle()
    // `params` is the current span in months. It drives the chip label, the toggle, and how many
    // bars each `TrendRow` shows and how wide they are.
    val params by vm.params.collectAsStateWithLifecycle()
    // UI-local and kept with rememberSaveable, so a config change keeps the selection
    // instead of dropping back to "all categories".
    val selected = rememberSaveable { mutableStateOf<String?>(null) }
    // The content lambda receives the loaded data: the report, the period, today, refs and the
    // book. It adds lazy list items, keyed so that list state stays stable across recompositions.
    ReportScaffold(
        title = "Тренды",
        state = state,
        onBack = nav.back,
        onPeriodChange = vm::setPeriod,
    ) { data ->
        when (val r = data.report) {
            is TrendsReport.NotEnoughHistory -> item(key = "short") {
                // Shown when the report lacks enough full months. The explanatory text is built
                // from the months counted, the months required, the period and today.
                CenteredNote(
                    icon = "trending_up",
                    title = "Мало истории для трендов",
                    text = notEnoughTrendsText(r.fullMonths, r.required, data.period, data.today),
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // The bar fills by counted over required. For example, 3 of 6 full months
                        // gives 0.5.
                        OverviewProgress(
                            fraction = r.fullMonths.toFloat() / r.required,
                            modifier = Modifier.width(200.dp).padding(top = 4.dp),
                        )
                        Text(
                            text = "${r.fullMonths} из ${r.required} месяцев",
                            style = MonetaTheme.typography.bodySmall,
                            color = MonetaTheme.colors.onSurfaceVariant,
                        )
                        // `remember(nav)` keeps one click lambda for as long as `nav` stays the
                        // same instance.
                        MtButton(
                            text = "Сравнить с прошлым месяцем",
                            onClick = remember(nav) { { nav.open(AnalyticsCompareRoute) } },
                            modifier = Modifier.padding(top = 12.dp),
                            variant = ButtonVariant.Tonal,
                        )
                    }
                }
            }
            is TrendsReport.Ready -> {
                // Rising comes first, then falling. Only these trended categories can be picked in
                // the menu, so `withoutTrend` categories never show up there.
                val all = r.rising + r.falling
                // This is the saved category key, a `categoryId` string, or null for all
                // categories.
                val category = selected.value
                // The selection is compared as a string. If the saved key matches no current trend
                // (for example after the span changes), `visible` is empty. No rows show, but the
                // controls stay.
                val visible = if (category != null) {
                    all.filter { it.categoryId.toString() == category }
                } else {
                    all
                }
                // Span toggle and category picker above the lists.
                item(key = "controls") {
                    // The caption names the first and last months of the report window.
                    TrendsControls(
                        window = "По полным месяцам: ${RuMonths.range(r.window.first(), r.window.last())}",
                        span = params,
                        onToggleSpan = {
                            vm.updateParams { if (it == LONG_SPAN) 6 else LONG_SPAN }
                        },
                        categories = all.map {
                            // Each pair is (key, display name). The key is the same string form
                            // that the filter above compares against.
                            it.categoryId.toString() to data.refs.categoryName(it.categoryId)
                        },
                        selected = category,
                        onSelect = { selected.value = it },
                    )
                }

                // With no trends at all a note is shown; the controls above stay.
                val rising = visible.filter { it in r.rising }
                // Filtering keeps the report's own rising/falling split while applying the
                // category filter. Membership uses `CategoryTrend` equality against the report
                // lists.
                val falling = visible.filter { it in r.falling }
                // This checks `all`, not `visible`. A filter that matches nothing shows neither
                // this note nor any list.
                if (all.isEmpty()) {
                    item(key = "none") {
                        OverviewNote(icon = "trending_flat") {
                            Text(
                                text = "Стабильных трендов нет",
                                style = MonetaTheme.typography.titleSmall,
                                modifier = Modifier.padding(bottom = 4.dp),
                            )
                            Text(
                                text = "Пока нет категорий со знакомой формой расхода. " +
                                    "Расширьте период, чтобы увидеть больше.",
                                style = MonetaTheme.typography.bodyMedium,
                                color = MonetaTheme.colors.onSurfaceVariant,
                            )
                        }
                    }
                }
                // The header count is the filtered size, so a picked category shows 1 or 0 here.
                if (rising.isNotEmpty()) {
                    item(key = "rising") {
                        ReportSectionHeader(
                            "Стабильно растут · ${rising.size}",
                            icon = "trending_up",
                        )
                    }
                    // The `r-` and `f-` prefixes keep row keys apart between the two lists and
                    // from the fixed section keys.
                    items(rising, key = { "r-${it.categoryId}" }) { trend ->
                        TrendRow(
                            trend,
                            params,
                            data.refs,
                            onClick = remember(nav, trend) {
                                { nav.open(AnalyticsCategoryRoute(trend.categoryId.value.toString())) }
                            },
                        )
                    }
                }
                // Mirrors the rising section, with its own header, key prefix and the same click
                // target per category.
                if (falling.isNotEmpty()) {
                    item(key = "falling") {
                        ReportSectionHeader(
                            "Стабильно падают · ${falling.size}",
                            icon = "trending_down",
                        )
                    }
                    items(falling, key = { "f-${it.categoryId}" }) { trend ->
                        TrendRow(
                            trend,
                            params,
                            data.refs,
                            onClick = remember(nav, trend) {
                                { nav.open(AnalyticsCategoryRoute(trend.categoryId.value.toString())) }
                            },
                        )
                    }
                }
                // Categories without a clear trend, as one row of names leading to the
                // categories report; only shown when no category is picked.
                if (category == null && r.withoutTrend.isNotEmpty()) {
                    // The count uses all categories without a trend, since this section only
                    // appears when no filter is applied.
                    item(key = "flat") {
                        ReportSectionHeader(
                            "Без явного тренда · ${r.withoutTrend.size}",
                            icon = "trending_flat",
                        )
                    }
                    item(key = "flat-row") {
                        // Category ids are turned into display names through refs before they are
                        // joined into one line.
                        val values = r.withoutTrend.map { data.refs.categoryName(it) }
                        FlatRow(
                            text = namesWithRest(values),
                            onClick = remember(nav) { { nav.open(AnalyticsCategoriesRoute) } },
                        )
                    }
                }
                // The method note always closes the ready list. The threshold amount comes from
                // the book's main currency.
                item(key = "method") {
                    // The figures in this note are fixed text. They do not follow the current
                    // span.
                    OverviewInfoNote(
                        text = "Растёт — линия тренда за 6 месяцев идёт вверх и расход рос " +
                            "минимум в 4 месяцах из 5. " +
                            "Категории меньше ${text(trendThreshold(data.book.mainCurrency))} " +
                            "в месяц не показываем. «К среднему» — насколько категория " +
                            "дорожает за месяц относительно её среднего.",
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            }
        }
    }
}

/**
 * Controls for the trends screen: a caption with the covered months, a chip toggling the
 * span and a [MtFilterChip] opening the category menu.
 */
@Composable
private fun TrendsControls(
    window: String,
    span: Int,
    onToggleSpan: () -> Unit,
    categories: List<Pair<String, String>>,
    selected: String?,
    onSelect: (String?) -> Unit,
) {
    // The menu's open state is plain `remember`, not saveable. A configuration change closes the
    // menu but keeps the picked category, which is held by the caller.
    var expanded by remember { mutableStateOf(false) }
    // The caption takes the remaining width through its weight, and the chips keep their natural
    // size at the end of the row.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The covered months as a quiet caption.
        Text(
            text = window,
            style = MonetaTheme.typography.bodySmall,
            color = MonetaTheme.colors.onSurfaceVariant,
            modifier = Modifier.weight(1f).padding(end = 8.dp),
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // This chip is never drawn as selected. It only shows the current span, and tapping it
            // asks the caller to switch between the short span and `LONG_SPAN`.
            MtFilterChip(
                text = "$span мес.",
                selected = false,
                onClick = onToggleSpan,
                compact = true,
            )
            // The `Box` is the anchor the `DropdownMenu` below positions itself against.
            Box(contentAlignment = Alignment.TopStart) {
                // If the saved key is not among the offered categories, the label falls back to
                // the generic title, while the chip is still drawn as selected.
                val label = if (selected != null) {
                    categories.firstOrNull { it.first == selected }?.second ?: "Категории"
                } else {
                    "Категории"
                }
                // Tapping only opens the menu. The selection changes only through a menu item.
                MtFilterChip(
                    text = label,
                    selected = selected != null,
                    onClick = remember { { expanded = true } },
                    dropdown = true,
                    compact = true,
                )
                // Dismissing by tapping outside closes the menu without changing the selection.
                DropdownMenu(
                    expanded = expanded,
                    onDismissRequest = remember { { expanded = false } },
                ) {
                    // The first entry clears the filter by passing null.
                    DropdownMenuItem(
                        text = { Text("Все категории") },
                        onClick = remember(onSelect) {
                            { expanded = false; onSelect(null) }
                        },
                    )
                    // One entry per trended category, in rising-then-falling order. Each click
                    // lambda is remembered per key, and each click closes the menu before
                    // reporting the key.
                    categories.forEach { (key, value) ->
                        DropdownMenuItem(
                            text = { Text(value) },
                            onClick = remember(onSelect, key) {
                                { expanded = false; onSelect(key) }
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one clickable trend row: avatar, name, a line with the monthly slope and the slope
 * relative to the average, then a bar chart with the fitted line. It gets its span from `months`.
 */
@Composable
private fun TrendRow(
    trend: CategoryTrend,
    months: Int,
    refs: AnalyticsRefs,
    onClick: () -> Unit,
) {
    val colors = MonetaTheme.colors
    // Refs supply the avatar icon, the colour and the name by `categoryId`.
    val avatar = refs.avatar(trend.categoryId)
    // The trend is fitted on the last 6 months; in a longer view its line starts after
    // the earlier bars.
    val series = trend.series.takeLast(months).map { whole(it.amount) }
    // `dropped` counts the bars that come before the fitted 6-month window. With 12 bars it is 6,
    // so the line starts at index 6. With 6 or fewer bars it is 0. The long span also gets a wider
    // chart with thinner bars.
    val dropped = (series.size - 6).coerceAtLeast(0)
    // The whole row is the click target with a button role, so tapping anywhere opens the
    // category.
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick).padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CategoryAvatar(avatar.icon, avatar.color)
        // The weighted column gives the chart a fixed width. Long names are cut to one line with
        // an ellipsis.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = refs.categoryName(trend.categoryId),
                style = MonetaTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Medium),
                color = colors.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = buildAnnotatedString {
                    // The monthly slope is printed with an explicit sign, and currency glyphs are
                    // applied to the amount text.
                    append(withCurrencyGlyphs(
                        "${text(trend.slopePerMonth, AmountSign.Explicit)} в месяц · ",
                    ))
                    // The percentage relative to the average is drawn in the stronger `onSurface`
                    // colour, to stand out from the muted slope text.
                    withStyle(SpanStyle(color = colors.onSurface)) {
                        append(signedPercentText(trend.slopeToAverage) + " к среднему")
                    }
                },
                style = MonetaTheme.typography.bodySmall,
                color = colors.onSurfaceVariant,
            )
        }
        // Monthly bars with the fitted trend line.
        TrendBars(
            series,
            Modifier.width(if (months == LONG_SPAN) 120.dp else 96.dp),
            TrendLine(
                fromIndex = dropped,
                start = whole(trend.trendStart).toDouble(),
                end = whole(trend.trendEnd).toDouble(),
            ),
            dropped,
            barWidth = if (months == LONG_SPAN) 7.dp else 12.dp,
            color = MonetaTheme.extendedColors.chartExpense,
        )
    }
}

/**
 * Draws one clickable row holding a single muted text line and a trailing chevron. The text takes
 * all the width the icon leaves free.
 */
@Composable
private fun FlatRow(
    text: String,
    onClick: () -> Unit,
) {
    val colors = MonetaTheme.colors
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            style = MonetaTheme.typography.bodyMedium,
            color = colors.onSurfaceVariant,
            modifier = Modifier.weight(1f),
        )
        MtIcon("chevron_right", tint = colors.onSurfaceVariant)
    }
}
