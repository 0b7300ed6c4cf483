/*
 * Shared Jetpack Compose pieces for the money report: a notice plate for a count of missing rates,
 * an empty-state note with import and add-operation actions, a large hero amount, label and amount
 * rows, a card that stacks whatever rows it is given, and a chart heading. Each piece reads colors
 * and typography from MonetaTheme when it is composed, so it follows the current theme. Amount and
 * note strings arrive already formatted and pass through withCurrencyGlyphs before they are shown.
 * Callers place the rows inside MoneyCard, which lays them out in order with 6 dp gaps.
 */
package app.moneta.feature.analytics.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.moneta.core.designsystem.component.ButtonVariant
import app.moneta.core.designsystem.component.MtButton
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.designsystem.theme.withCurrencyGlyphs
import app.moneta.core.navigation.ImportRoute
import app.moneta.core.navigation.OperationEditorRoute
import app.moneta.feature.analytics.navigation.ReportNav

@Composable
fun MissingRatePlate(count: Int, modifier: Modifier = Modifier) {
    val c = MonetaTheme.colors
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(c.surfaceContainerHigh, MtShapes.md)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MtIcon("info", size = 18.dp, tint = c.onSurfaceVariant)
        // The message comes from missingRateText, and count is handed to it unchanged, zero
        // included.
        Text(
            text = missingRateText(count),
            color = c.onSurfaceVariant,
            style = MonetaTheme.typography.bodySmall,
        )
    }
}

@Composable
fun NoOperationsNote(nav: ReportNav) {
    CenteredNote(
        icon = "bar_chart",
        title = "Пока нет операций",
        text = "Отчёт появится, когда в бюджете будут операции: добавьте их вручную или импортируйте выписку.",
    ) {
        // Top alignment keeps both buttons level at their top edge if one of them grows taller.
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
            verticalAlignment = Alignment.Top,
        ) {
            MtButton(
                text = "Импорт",
                onClick = { nav.open(ImportRoute) },
                variant = ButtonVariant.Tonal,
            )
            MtButton(
                text = "Добавить операцию",
                onClick = { nav.open(OperationEditorRoute()) },
            )
        }
    }
}

@Composable
fun MoneyHero(
    label: String,
    amount: String,
    note: String?,
    modifier: Modifier = Modifier,
    suffix: String? = null,
) {
    val c = MonetaTheme.colors
    val t = MonetaTheme.typography
    Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = modifier.fillMaxWidth()) {
        Text(label, color = c.onSurfaceVariant, style = t.labelMedium)
        // Bottom alignment lines the suffix up with the foot of the large amount, and its 4 dp
        // bottom padding lifts it slightly off that edge.
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // With softWrap off and maxLines set to 1, a long amount stays on one line and is
            // clipped instead of wrapping.
            Text(
                amount.withCurrencyGlyphs(),
                color = c.onSurface,
                softWrap = false,
                maxLines = 1,
                style = MonetaTheme.amountTypography.large,
            )
            if (suffix != null) {
                Text(
                    text = suffix,
                    color = c.onSurfaceVariant,
                    style = t.bodyMedium,
                    modifier = Modifier.padding(bottom = 4.dp),
                )
            }
        }
        // A null note draws no third line, so the column holds only the label and the amount row.
        if (note != null) Text(note.withCurrencyGlyphs(), color = c.onSurfaceVariant, style = t.bodySmall)
    }
}

@Composable
fun MoneyLine(
    label: String,
    amount: String,
    modifier: Modifier = Modifier,
    amountColor: Color = Color.Unspecified,
    bold: Boolean = false,
    small: Boolean = false,
) {
    val c = MonetaTheme.colors
    val t = MonetaTheme.typography
    // The small flag changes the label color and text style together, and the amount takes the
    // same color unless amountColor is set.
    val labelColor = if (small) c.onSurfaceVariant else c.onSurface
    val style = if (small) t.bodySmall else t.bodyMedium
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
    ) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = labelColor,
            style = if (bold) style.copy(fontWeight = FontWeight.SemiBold) else style,
        )
        Text(
            amount.withCurrencyGlyphs(),
            color = if (amountColor != Color.Unspecified) amountColor else labelColor,
            softWrap = false,
            maxLines = 1,
            style = if (small) t.bodySmall.copy(fontFeatureSettings = "tnum") else MonetaTheme.amountTypography.small,
        )
    }
}

@Composable
fun MoneyCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val c = MonetaTheme.colors
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(c.surfaceContainerLow, MtShapes.lg)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) { content() }
}

@Composable
fun ChartTitle(title: String, hint: String?, modifier: Modifier = Modifier) {
    val c = MonetaTheme.colors
    // The title takes the spare width, so a non-null hint sits at the right edge, bottom-aligned
    // with the title.
    Row(modifier = modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.Bottom) {
        Text(title, color = c.onSurface, style = MonetaTheme.typography.titleSmall, modifier = Modifier.weight(1f))
        if (hint != null) {
            Text(hint, color = c.onSurfaceVariant, style = MonetaTheme.typography.bodySmall)
        }
    }
}
