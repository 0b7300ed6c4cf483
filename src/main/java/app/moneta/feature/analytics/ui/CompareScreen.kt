/*
 * Builds the screen that compares spending for a period against a chosen base. A segmented control
 * picks the base, and the view model recomputes the report with book.compare for the current
 * period and base. The scaffold passes the loaded data to compareContent, which adds items to the
 * lazy list. An empty book, a future clip or a missing base each produce a single note and stop
 * there. Otherwise the list shows the two totals, an optional headline, the increased and
 * decreased categories and a footnote.
 */
package app.moneta.feature.analytics.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.moneta.core.analytics.AnalyticsPeriod
import app.moneta.core.analytics.report.CategoryDelta
import app.moneta.core.analytics.report.CompareReport
import app.moneta.core.analytics.report.ComparisonBase
import app.moneta.core.analytics.report.DeltaHint
import app.moneta.core.analytics.report.compare
import app.moneta.core.designsystem.component.CategoryAvatar
import app.moneta.core.designsystem.component.MtSegmentedButton
import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.withCurrencyGlyphs
import app.moneta.core.navigation.AnalyticsCategoryRoute
import app.moneta.core.navigation.AnalyticsWhyRoute
import app.moneta.feature.analytics.navigation.ReportNav
import app.moneta.feature.analytics.navigation.reportViewModel
import app.moneta.feature.analytics.state.ReportData
import app.moneta.feature.analytics.state.RuMonths
import kotlinx.datetime.yearMonth

@Composable
internal fun CompareScreen(nav: ReportNav) {
    // The lambda receives the book, period and selected base and returns the CompareReport;
    // PREVIOUS is the base passed in at the start.
    val model = reportViewModel("compare", ComparisonBase.PREVIOUS) { book, period, base -> book.compare(period, base) }
    val state by model.state.collectAsStateWithLifecycle()
    // The selected base's ordinal is used as the segment index, and onSelect maps the index back
    // through ComparisonBase.entries. The options from comparisonBaseOptions must therefore follow
    // the enum's order, and there must be no more of them than there are entries.
    val base by model.params.collectAsStateWithLifecycle()
    ReportScaffold(title = "Сравнение с обычным", state = state, onBack = nav.back, onPeriodChange = model::setPeriod,
        verticalSpacing = 8.dp,
    ) { data ->
        item(key = "base") {
            MtSegmentedButton(
                options = comparisonBaseOptions(data.period),
                selectedIndex = base.ordinal,
                onSelect = { index -> model.updateParams { ComparisonBase.entries[index] } },
            )
        }
        // compareContent is a plain function rather than a LazyListScope extension, so the
        // scaffold's scope is passed in explicitly.
        compareContent(this, data, nav)
    }
}

private fun compareContent(
    scope: LazyListScope,
    data: ReportData<CompareReport>,
    nav: ReportNav,
) {
    val report = data.report
    val clip = report.clip
    // With no data or a clip in the future, only the empty item is emitted, and none of the later
    // items are added.
    if (data.book.isEmpty || clip.isFuture) { scope.item(key = "empty") { EmptyState() }; return }

    // Without a base to compare against, a single history note replaces the whole report.
    // noBaseTexts returns the title as first and the body as second.
    if (!report.baseAvailable) {
        scope.item(key = "no-base") {
            val note = noBaseTexts(report.base, data.book.historyStart, data.book.fullMonthsOfHistory)
            CenteredNote(
                icon = "history", title = note.first,
                text = note.second,
            )
        }
        return
    }

    scope.item(key = "sums") {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SumColumn(currentLabel(clip), text(report.current), emphasized = true, modifier = Modifier.weight(1f))
            // A null baseAmount shows an empty string, so the two columns keep equal weight and
            // stay aligned.
            SumColumn(baseLabel(report.base, clip), report.baseAmount?.let { text(it) } ?: "", emphasized = false, modifier = Modifier.weight(1f))
        }
    }
    // The headline is added only when the report has a delta; otherwise the list goes straight to
    // the category sections.
    report.delta?.let { delta ->
        scope.item(key = "headline") {
            NumberText(
                text = compareHeadline(delta.diff, delta.ratio, report.base, clip.period),
                style = MonetaTheme.typography.bodyMedium,
            )
        }
    }

    // The base name is read once here, so every why route opened from this list carries the same
    // base the report was computed with.
    val baseName = report.base.name
    if (report.increased.isNotEmpty()) {
        scope.item(key = "up-title") { SectionTitleUp() }
        // Lazy-list keys must be unique across the whole list. The up- and down- prefixes keep a
        // category apart if it appears in both lists, but a categoryId repeated within one list
        // would clash.
        scope.items(report.increased, key = { "up-${it.categoryId}" }) { row ->
            CompareRow(row, data, onClick = { nav.open(AnalyticsWhyRoute(row.categoryId.value.toString(), baseName)) })
        }
    }
    if (report.decreased.isNotEmpty()) {
        scope.item(key = "down-title") { SectionTitleDown() }
        scope.items(report.decreased, key = { "down-${it.categoryId}" }) { row ->
            CompareRow(row, data, onClick = { nav.open(AnalyticsCategoryRoute(row.categoryId.value.toString())) })
        }
    }
    scope.item(key = "foot") {
        // The footnote is emitted whenever the totals are, with a threshold derived from the
        // book's main currency.
        NumberFootnote(compareFootnote(report.base, clip, compareThreshold(data.book.mainCurrency)))
    }
}

/** Пустое состояние сравнения, пока нет расходов. */
@Composable
private fun EmptyState() {
    CenteredNote(
        icon = "bar_chart",
        title = "Пока не с чем сравнивать",
        text = "Здесь появится сравнение, когда будут расходы.",
    )
}

/** Заголовок группы «больше обычного» со стрелкой вверх. */
@Composable
private fun SectionTitleUp() {
    ReportSectionHeader(
        title = "Больше обычного",
        icon = "arrow_upward",
    )
}

/** Заголовок группы «меньше обычного» со стрелкой вниз. */
@Composable
private fun SectionTitleDown() {
    ReportSectionHeader(
        title = "Меньше обычного",
        icon = "arrow_downward",
    )
}

@Composable
private fun NumberFootnote(text: String) {
    Text(
        text = withCurrencyGlyphs(text),
        style = MonetaTheme.typography.bodySmall,
        color = MonetaTheme.colors.onSurfaceVariant,
        modifier = Modifier.padding(top = 4.dp),
    )
}

/**
 * Shows a one-line, ellipsized label over a 20sp amount. emphasized only switches the amount
 * colour between onSurface and onSurfaceVariant.
 */
@Composable
private fun SumColumn(label: String, amount: String, emphasized: Boolean, modifier: Modifier = Modifier) {
    val colors = MonetaTheme.colors
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            text = label,
            style = MonetaTheme.typography.labelMedium,
            color = colors.onSurfaceVariant,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        NumberText(
            text = amount,
            style = MonetaTheme.amountTypography.medium.copy(fontSize = 20.sp),
            color = if (emphasized) colors.onSurface else colors.onSurfaceVariant,
        )
    }
}

@Composable
private fun CompareRow(row: CategoryDelta, data: ReportData<CompareReport>, onClick: () -> Unit) {
    val colors = MonetaTheme.colors
    val typography = MonetaTheme.typography
    val avatar = data.refs.avatar(row.categoryId)
    val hintColor = colors.onSurfaceVariant
    // clickable comes before padding, so the 5dp vertical padding is inside the touch area.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick).padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        CategoryAvatar(avatar.icon, avatar.color, size = 32.dp, iconSize = 18.dp)
        // weight(1f) gives the name column the remaining width, so the amount column and chevron
        // keep their size and long names are ellipsized.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(
                text = data.refs.categoryName(row.categoryId),
                style = typography.bodyLarge,
                color = colors.onSurface,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            NumberText(compareRowHint(row, data.period), style = typography.bodySmall, color = hintColor)
        }
        Column(horizontalAlignment = Alignment.End) {
            NumberText(text(row.delta.diff, AmountSign.Explicit), style = MonetaTheme.amountTypography.small.copy(fontSize = 15.sp))
            // A null ratio still renders an empty NumberText, so the column keeps its two lines.
            NumberText(row.delta.ratio?.let { signedPercentText(it) } ?: "" , style = typography.bodySmall, color = hintColor)
        }
        MtIcon("chevron_right", size = 20.dp, tint = hintColor)
    }
}

// Without a hint the row shows "base → current".
private fun compareRowHint(row: CategoryDelta, period: AnalyticsPeriod): String =
    when (val hint = row.hint) {
        // The wording depends on the period type: a Month gets the month phrasing, and any other
        // period gets the generic one.
        DeltaHint.NewCategory ->
            if (period is AnalyticsPeriod.Month) "новая в этом месяце" else "новая в этом периоде"
        is DeltaHint.PriceIncrease ->
            "подорожала с ${RuMonths.genitive(hint.since.yearMonth)}"
        // Both amounts use AmountSign.Auto, with the base first. For example, base 1200 and
        // current 1500 show the 1200 figure, an arrow, then the 1500 figure.
        null ->
            "${number(row.delta.base, AmountSign.Auto)} → ${number(row.delta.current, AmountSign.Auto)}"
    }
