package app.moneta.feature.budget.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.moneta.core.designsystem.component.EnvelopeGroupHeader
import app.moneta.core.designsystem.component.ToAssign
import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.formatAmount
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.money.sum
import app.moneta.feature.budget.state.BudgetUiState

// The month content: a lazy list with the month header, the free and expected
// figures, warnings, envelope groups with their envelopes, and the new-category row.
@Composable
private fun MonthContent(
    state: BudgetUiState.Ready,
    listState: LazyListState,
    onBack: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onOpenFree: () -> Unit,
    onOpenExpected: () -> Unit,
    onOpenEnvelope: (CategoryId) -> Unit,
    onAllocate: () -> Unit,
    onNewCategory: () -> Unit,
) {
    val mainCurrency = state.mainCurrency
    val envelopes = state.envelopes
    LazyColumn(
        Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(bottom = Spacing.space6),
    ) {
        item {
            MonthHeader(state.month, onBack, onPrevious, onNext)
        }

        item {
            Column(
                Modifier.padding(horizontal = Spacing.space4),
                verticalArrangement = Arrangement.spacedBy(Spacing.space3),
            ) {
                val free = state.free
                // With no free figure, the month is shown only as reference, with a plate naming
                // the start month. The expected row appears only alongside the free figure.
                if (free != null) {
                    Column(verticalArrangement = Arrangement.spacedBy(Spacing.space1)) {
                        ToAssign(
                            free.total,
                            "на бюджетных счетах",
                            onOpenFree,
                            onAllocate,
                            footerNote =
                                "Нажмите на конверт и уменьшите сумму — разница вернётся в Свободные.",
                        )
                        state.expected?.let { ExpectedRow(it, onOpenExpected) }
                    }
                } else {
                    InfoPlate(
                        "Бюджет ведётся с ${RuDates.genitive(state.startMonth)} " +
                            "${state.startMonth.year}. Здесь — справочно, что было " +
                            "запланировано и потрачено до старта.",
                        horizontalPadding = 0.dp,
                    )
                }
                if (state.warnings.isNotEmpty()) WarningsPlate(state.warnings)
            }
        }

        item { EnvelopeListHeader(envelopes, mainCurrency, state) }

        state.groups.forEach { group ->
            if (group.hasSubcategories) {
                // The "group-" and "env-" prefixes keep a group header and an envelope row with
                // the same category id from sharing a key. LazyColumn rejects duplicate keys.
                item(key = "group-${group.categoryId}") {
                    // Envelopes with no available amount are skipped. If none has one, the header
                    // shows no subtitle rather than a zero sum. The rest are summed in the main
                    // currency.
                    val available = group.envelopes.mapNotNull { it.available?.total }
                    EnvelopeGroupHeader(
                        group.name,
                        if (available.isEmpty()) "" else "доступно " + formatAmount(available.sum(mainCurrency), AmountSign.Auto),
                        Modifier.clickable { onOpenEnvelope(group.categoryId) },
                        "chevron_right",
                    )
                }
            }
            // Envelope rows are keyed by category id, so scroll position and row state follow an
            // envelope when groups reorder.
            items(
                group.envelopes,
                key = { "env-${it.categoryId}" },
            ) { envelope ->
                EnvelopeRow(
                    envelope = envelope,
                    month = state.month,
                    onClick = { onOpenEnvelope(envelope.categoryId) },
                )
            }
        }
        item(key = "new-category") { NewCategoryRow(onNewCategory) }
    }
}
