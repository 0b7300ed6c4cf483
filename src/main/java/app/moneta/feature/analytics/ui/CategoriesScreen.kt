/*
 * Shows all expenses for a period as a list of categories with shares and deltas against a
 * comparison base, filterable by tag. CategoriesScreen gets a report view model whose loader calls
 * book.categories with the period and the current params. The chips write base and tag changes
 * back through updateParams, which drives the next report. The scaffold's list holds a total
 * header, an empty note when no category has a nonzero amount, one share-bar row per report row,
 * and a footer. The tag filter is read from paramsState, while the base label comes from the base
 * the report was built with.
 */
package app.moneta.feature.analytics.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.moneta.core.analytics.AnalyticsBook
import app.moneta.core.analytics.AnalyticsPeriod
import app.moneta.core.analytics.report.CategoriesReport
import app.moneta.core.analytics.report.ComparisonBase
import app.moneta.core.analytics.report.categories
import app.moneta.core.designsystem.component.MtFilterChip
import app.moneta.core.designsystem.component.ShareBarRow
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.withCurrencyGlyphs
import app.moneta.core.model.tag.TagId
import app.moneta.core.navigation.AnalyticsCategoryRoute
import app.moneta.feature.analytics.navigation.ReportNav
import app.moneta.feature.analytics.navigation.reportViewModel
import app.moneta.feature.analytics.state.ReportData

/**
 * Все расходы за период единым списком категорий, долями и дельтами к базе
 * сравнения, с тумблером базы и тумблером метки.
 *
 * Экран не сворачивает редкие категории в «Прочее»: всё, что есть в периоде,
 * названо по имени и видно. Композиция — в [ReportScaffold]; здесь только
 * контент своего отчёта и его параметры. Тап по категории открывает отчёт
 * этой категории с той же меткой.
 */
@Composable
fun CategoriesScreen(nav: ReportNav) {
    // Params handed to reportViewModel: compare against the previous base with no tag filter;
    // later changes go only through model.updateParams.
    val params = CategoriesParams(ComparisonBase.PREVIOUS, null)
    // The loader receives the book, the selected period and the current params, so a change to
    // either base or tag produces a new report from book.categories.
    val model = reportViewModel("categories", params) { book: AnalyticsBook, period: AnalyticsPeriod, p: CategoriesParams ->
        book.categories(period, p.base, p.tagId)
    }
    val state by model.state.collectAsStateWithLifecycle()
    // paramsState supplies the tag id used by the chips, the total caption and the navigation to a
    // category.
    val paramsState by model.params.collectAsStateWithLifecycle()

    ReportScaffold(
        title = "Расходы по категориям",
        state = state,
        onBack = nav.back,
        onPeriodChange = remember(model) { model::setPeriod },
        belowPeriod = { data ->
            val onBase = remember(model) { { base: ComparisonBase -> model.updateParams { it.copy(base = base) } } }
            val onTag = remember(model) { { id: TagId? -> model.updateParams { it.copy(tagId = id) } } }
            CategoriesChips(data, paramsState.tagId, onBase, onTag)
        },
    ) { data ->
        val report = data.report
        // Null when no tag is selected; CategoriesTotal uses that null to decide between the tag
        // text and the category count.
        val tagName = paramsState.tagId?.let { data.refs.tagName(it) }

        item(key = "total") { CategoriesTotal(report, data, tagName) }

        // Zero-amount rows are left out only of the empty check and the bar scale; the loop below
        // draws every report row, and a zero row gets an empty bar and no share text.
        val rows = report.rows.filter { it.amount.amountMinor != 0L }
        if (rows.isEmpty()) {
            item(key = "empty") { Empty() }
        }
        // Bars scale to the largest nonzero amount, falling back to 1 so the division never uses
        // zero. For example, amounts 50000 and 12500 minor units give fractions 1.0 and 0.25.
        // Negative amounts are clamped to 0 by coerceIn.
        val maxAmount = rows.maxOfOrNull { it.amount.amountMinor }?.takeIf { it > 0 }?.toFloat() ?: 1f
        for (share in report.rows) {
            // Rows are keyed by category id so the list keeps item identity when the order of the
            // rows changes.
            item(key = share.categoryId.toString()) {
                val categoryId = share.categoryId
                // Share text appears only for positive amounts. The click opens the category
                // report with ids as strings, and the tag id is null when no filter is set, so the
                // tag carries over.
                ShareBarRow(
                    title = data.refs.categoryName(categoryId),
                    amountText = text(share.amount),
                    fraction = (share.amount.amountMinor / maxAmount).coerceIn(0f, 1f),
                    modifier = Modifier.padding(vertical = 7.dp),
                    shareText = if (share.amount.amountMinor > 0) percentText(share.share) else null,
                    avatar = data.refs.avatar(categoryId),
                    delta = share.delta?.let { it.toDeltaValue() },
                    onClick = {
                        nav.open(
                            AnalyticsCategoryRoute(
                                categoryId = share.categoryId.value.toString(),
                                tagId = paramsState.tagId?.value?.toString(),
                            )
                        )
                    },
                )
            }
        }

        item(key = "footer") { Footer() }
    }
}

@Composable
private fun CategoriesChips(
    data: ReportData<CategoriesReport>,
    tagId: TagId?,
    onBase: (ComparisonBase) -> Unit,
    onTag: (TagId?) -> Unit,
) {
    // The label reflects report.base, which is the base the shown data was computed with.
    val report = data.report
    // Тумблер базы сравнения.
    val baseLabel = comparisonBaseLabel(report.base, data.period, report.clip)
    var baseMenuOpen by remember { mutableStateOf(false) }
    // Тумблер метки.
    val activeTag = tagId
    val activeTagName = activeTag?.let { data.refs.tagName(it) }
    var tagMenuOpen by remember { mutableStateOf(false) }

    Row(
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box {
            MtFilterChip(
                text = baseLabel,
                selected = false,
                onClick = { baseMenuOpen = true },
                enabled = true,
                dropdown = true,
            )
            DropdownMenu(
                expanded = baseMenuOpen,
                onDismissRequest = { baseMenuOpen = false },
            ) {
                // The menu index is mapped straight to ComparisonBase.entries, so
                // comparisonBaseOptions must return exactly one label per entry, in declaration
                // order.
                comparisonBaseOptions(data.period).forEachIndexed { i, label ->
                    DropdownMenuItem(
                        text = { Text(label) },
                        onClick = {
                            baseMenuOpen = false
                            onBase(ComparisonBase.entries[i])
                        },
                    )
                }
            }
        }
        when {
            // An active tag replaces the tag menu with a removable chip; removing it sets the tag
            // to null. If the tag is missing from refs, orEmpty leaves the label as a bare "#".
            activeTag != null ->
                RemovableChip("#${activeTagName.orEmpty()}", onRemove = { onTag(null) })
            // The tag menu appears whenever refs hold any tags. Archived tags are filtered out
            // only inside the menu, so the chip can open an empty list.
            data.refs.tags.isNotEmpty() -> {
                Box {
                    MtFilterChip(
                        text = "Метки",
                        selected = false,
                        onClick = { tagMenuOpen = true },
                        enabled = true,
                        dropdown = true,
                    )
                    DropdownMenu(
                        expanded = tagMenuOpen,
                        onDismissRequest = { tagMenuOpen = false },
                    ) {
                        data.refs.tags.filter { !it.archived }.forEach { tag ->
                            DropdownMenuItem(
                                text = { Text("#${tag.name}") },
                                onClick = {
                                    tagMenuOpen = false
                                    onTag(tag.id)
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Пустое состояние списка категорий за период. */
@Composable
private fun Empty() {
    OverviewInfoNote(
        text = "Расходов за период нет.",
        modifier = Modifier.padding(vertical = 8.dp),
    )
}

/** Сноска о том, какие операции учитываются в расходах по категориям. */
@Composable
private fun Footer() {
    Text(
        text = "Только бюджетные счета, как в конвертах. Переводы между своими счетами не считаются, возвраты уменьшают расход категории. Суммы в других валютах пересчитаны в основную валюту по курсу ЦБ на день операции.",
        style = MonetaTheme.typography.bodySmall,
        color = MonetaTheme.colors.onSurfaceVariant,
        modifier = Modifier.padding(top = 8.dp),
    )
}

/** Итог периода с подписью: метка, дельта к базе, число категорий. */
@Composable
private fun CategoriesTotal(
    report: CategoriesReport,
    data: ReportData<CategoriesReport>,
    tagName: String?,
) {
    val colors = MonetaTheme.colors
    // Same nonzero rule as the screen's row filter, so the count matches the categories that have
    // spending.
    val nonZeroCount = report.rows.count { it.amount.amountMinor != 0L }
    val delta = report.totalDelta
    // Caption parts are joined with " · ". With no tag and an available base, it reads as the
    // delta text followed by the category count. With a tag, it shows the tag name and omits the
    // count. When no base is available, the note about too little history is appended.
    val caption = buildList {
        if (tagName != null) add("с меткой #" + tagName)
        if (report.baseAvailable && delta != null) {
            add(deltaAgainst(comparisonBaseLabel(report.base, data.period, report.clip), delta))
        }
        if (tagName == null) add(categoriesCount(nonZeroCount))
        if (!report.baseAvailable) add("сравнить не с чем — истории пока мало")
    }.joinToString(" · ")
    Column(
        modifier = Modifier.padding(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The total is kept to a single unwrapped line at the large amount style.
        Text(
            text = text(report.total).withCurrencyGlyphs(),
            style = MonetaTheme.amountTypography.large,
            color = colors.onSurface,
            softWrap = false,
            maxLines = 1,
        )
        Text(
            text = caption.withCurrencyGlyphs(),
            style = MonetaTheme.typography.bodySmall,
            color = colors.onSurfaceVariant,
        )
    }
}
