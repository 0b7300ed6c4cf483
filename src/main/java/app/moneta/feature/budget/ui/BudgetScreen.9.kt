package app.moneta.feature.budget.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import app.moneta.core.budget.BreakdownLine
import app.moneta.core.designsystem.component.MtButton
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.model.category.CategoryId
import app.moneta.feature.budget.state.BudgetUiState
import kotlinx.datetime.YearMonth
import kotlinx.datetime.minusMonth
import androidx.compose.ui.unit.dp

/** Состояние «бюджет ещё не настроен» — предложить старт, когда можно. */
@Composable
private fun NotConfiguredContent(
    configured: BudgetUiState.NotConfigured,
    month: YearMonth,
    onStart: (YearMonth) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(Spacing.space6),
        verticalArrangement = Arrangement.spacedBy(Spacing.space3, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MtIcon("donut_large", size = 40.dp, tint = MonetaTheme.colors.onSurfaceVariant)
        Text("Бюджет ещё не начат", color = MonetaTheme.colors.onSurface, style = MonetaTheme.typography.titleLarge)
        // Without a main currency, no start button is offered, because envelopes are counted in
        // that currency.
        if (configured.missingMainCurrency) {
            Text(
                "Сначала выберите основную валюту в разделе валют: в ней считаются конверты.",
                color = MonetaTheme.colors.onSurfaceVariant,
                style = MonetaTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
        } else {
            Text(
                "«Свободные» на старте — остатки бюджетных счетов. Прошлые месяцы останутся справочно.",
                color = MonetaTheme.colors.onSurfaceVariant,
                style = MonetaTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
            // The label and the callback use the same month, so the start matches what the button
            // says.
            MtButton(
                label = "Начать с ${RuDates.genitive(month)} ${month.year}",
                onClick = { onStart(month) },
                icon = "play_arrow",
            )
        }
    }
}

/** Перерасход категории за прошлый месяц, если он есть. */
fun overspendingOf(state: BudgetUiState.Ready, categoryId: CategoryId): BreakdownLine.OverspendingLine? {
    // With no free breakdown on the state, there is no overspending to report, so this returns
    // null.
    val lines = state.free?.lines ?: return null
    // Only overspending lines dated the month before the state's month count, so a state month of
    // March matches February lines. If several lines match the category, the first one is
    // returned.
    return lines.filterIsInstance<BreakdownLine.OverspendingLine>()
        .firstOrNull { it.categoryId == categoryId && it.month == state.month.minusMonth() }
}
