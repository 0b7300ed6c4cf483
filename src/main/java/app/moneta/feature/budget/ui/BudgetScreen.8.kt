package app.moneta.feature.budget.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.moneta.core.budget.BudgetWarning
import app.moneta.core.designsystem.component.EnvelopeNote
import app.moneta.core.designsystem.component.EnvelopeNoteKind
import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.formatAmount
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.designsystem.theme.withCurrencyGlyphs
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.Money
import app.moneta.core.model.money.sum
import app.moneta.feature.budget.state.EnvelopeUi

/**
 * Полоса итогов: «Распределено» — сумма назначений, «Расход» — сумма трат (со
 * знаком минус), «Доступно» — остаток по конвертам. «Доступно» скрыто до
 * начала ведения бюджета.
 */
@Composable
private fun Totals(envelopes: List<EnvelopeUi>, main: CurrencyCode, beforeStart: Boolean) {
    val allocated = envelopes.map { it.allocated.total }.sum(main)
    // Only negative lines count as spending, and income is ignored. The sum is negated, so lines
    // -500, -300 and +200 give 800.
    val spent = envelopes.flatMap { it.activity.lines }
        .map { it.amount }.filter { it.amountMinor < 0L }.sum(main).unaryMinus()
    // Envelopes with no known available amount are skipped, so this total covers only the
    // envelopes that have one.
    val available = envelopes.mapNotNull { it.available?.total }.sum(main)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = Spacing.space4,
                end = Spacing.space4,
                top = Spacing.space3,
                bottom = Spacing.space1,
            ),
    ) {
        TotalRow("Распределено", allocated)
        TotalRow("Расход", spent)
        if (!beforeStart) TotalRow("Доступно", available)
    }
}

@Composable
private fun TotalRow(label: String, amount: Money) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 24.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            style = MonetaTheme.typography.bodyMedium,
            color = MonetaTheme.colors.onSurfaceVariant,
        )
        Text(
            text = formatAmount(amount, AmountSign.Auto).withCurrencyGlyphs(),
            style = MonetaTheme.amountTypography.small.copy(
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp,
            ),
            color = MonetaTheme.colors.onSurface,
            maxLines = 1,
        )
    }
}

/** Плашка про валюты без курса к основной: суммы в них в бюджете не учтены. */
@Composable
private fun WarningsPlate(warnings: List<BudgetWarning>) {
    // Currencies are deduplicated, but the plural form follows the warning count. Three warnings
    // in one currency name it once and use "суммы не учтены".
    val currencies = warnings.map { it.currency }.distinct()
    InfoPlate(
        text = "Нет курса " + currencies.joinToString(", ") + " к основной валюте — " +
            RuDates.plural(
                warnings.size,
                "сумма не учтена",
                "суммы не учтены",
                "сумм не учтено",
            ) +
            " в бюджете. Добавьте курс в разделе валют.",
        icon = "warning",
        horizontalPadding = 0.dp,
    )
}

// ─── Конверт ──────────────────────────────────────────────────────────────────

/**
 * Главная пометка конверта — одна: перерасход, иначе нехватка на регулярные,
 * иначе ожидаемая сумма. Без известной доступной суммы пометки нет.
 */
internal fun envelopeNote(envelope: EnvelopeUi): EnvelopeNote? {
    // When the available amount is unknown, no note is shown, even if an expected amount exists.
    val avail = envelope.available?.total ?: return null
    val expectedTotal = envelope.expected?.total
    return when {
        // Overspending takes priority over both the shortfall note and the expected-amount note.
        avail.amountMinor < 0L -> EnvelopeNote(
            EnvelopeNoteKind.Overspent, "перерасход",
        )
        // The shortfall is expected minus available. For example, 5000 expected and 3000 available
        // shows "не хватит 2000".
        expectedTotal != null && envelope.expectedExceedsAvailable ->
            EnvelopeNote(
                EnvelopeNoteKind.Warning,
                "не хватит " +
                    formatAmount(expectedTotal - avail, AmountSign.None) +
                    " на регулярные",
            )
        // A zero expected amount produces no note.
        expectedTotal != null && expectedTotal.amountMinor > 0L ->
            EnvelopeNote(
                EnvelopeNoteKind.Planned, "ожидается " + formatAmount(expectedTotal, AmountSign.None),
            )
        else -> null
    }
}
