package app.moneta.core.designsystem.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.designsystem.theme.withCurrencyGlyphs

/** Width of one month column in the plan/fact matrix; the header uses the same width. */
private val MatrixCellWidth = 48.dp

private val MatrixGap = 4.dp

/**
 * Report row with a share bar: optional [avatar], [title] with an optional [shareText] beside it,
 * a bar filled to [fraction] (clamped to 0..1) below, and on the right the [amountText] in a
 * column [amountWidth] wide with an optional [delta] under it.
 */
@Composable
fun ShareBarRow(
    title: String,
    amountText: String,
    fraction: Float,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shareText: String? = null,
    delta: DeltaValue? = null,
    avatar: RowAvatar? = null,
    amountWidth: Dp = 88.dp,
) {
    val colors = MonetaTheme.colors
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = Spacing.space4),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (avatar != null) CategoryAvatar(avatar.icon, avatar.color, size = 32.dp, iconSize = 18.dp)
        // The weighted column takes what the amount column leaves, so a long title ellipsizes.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = title,
                    modifier = Modifier.weight(1f, fill = false),
                    color = colors.onSurface,
                    style = MonetaTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (shareText != null) {
                    Text(shareText, color = colors.onSurfaceVariant, style = MonetaTheme.typography.bodySmall, maxLines = 1)
                }
            }
            ProgressTrack(fraction, colors.primary)
        }
        Column(modifier = Modifier.width(amountWidth), horizontalAlignment = Alignment.End) {
            AmountText(amountText, MonetaTheme.amountTypography.small, colors.onSurface)
            if (delta != null) DeltaText(delta)
        }
    }
}

/**
 * Envelope pace row: avatar, [name] and «[amount] / [limit]», a bar filled to [progress] with a
 * tick at [progressPlan] (the share of the month gone by), and the [note] under it. [warning]
 * colours the bar and the note in the warning colour; a bar past 1 is drawn over budget.
 */
@Composable
fun PaceProgress(
    name: String,
    avatar: RowAvatar,
    amount: String,
    limit: String,
    progress: Float,
    progressPlan: Float,
    note: String,
    warning: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = MonetaTheme.colors
    val extended = MonetaTheme.extendedColors
    val barColor = when {
        progress > 1f -> extended.budgetOver
        warning -> extended.budgetWarn
        else -> extended.budgetOk
    }
    val tickColor = colors.onSurface
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = Spacing.space4, vertical = Spacing.space2),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
        verticalAlignment = Alignment.Top,
    ) {
        CategoryAvatar(avatar.icon, avatar.color, size = 32.dp, iconSize = 18.dp)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = name,
                    modifier = Modifier.weight(1f),
                    color = colors.onSurface,
                    style = MonetaTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                AmountText("$amount / $limit", MonetaTheme.amountTypography.small, colors.onSurface)
            }
            // The tick is drawn over the track at the elapsed share, clamped to the bar.
            ProgressTrack(
                progress,
                barColor,
                Modifier.drawWithContent {
                    drawContent()
                    val x = size.width * progressPlan.coerceIn(0f, 1f)
                    val w = 2.dp.toPx()
                    drawRect(tickColor, topLeft = Offset(x - w / 2f, -2.dp.toPx()), size = Size(w, size.height + 4.dp.toPx()))
                },
            )
            Text(
                text = withCurrencyGlyphs(note),
                color = if (warning) extended.budgetWarn else colors.onSurfaceVariant,
                style = MonetaTheme.typography.bodySmall,
            )
        }
    }
}

/** Month captions over the plan/fact matrix, aligned with the cells of [BudgetMatrixRow]. */
@Composable
fun BudgetMatrixHeader(
    months: List<String>,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.space4, vertical = Spacing.space1),
        horizontalArrangement = Arrangement.spacedBy(MatrixGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spacer(Modifier.weight(1f))
        months.forEach { name ->
            Text(
                text = name,
                modifier = Modifier.width(MatrixCellWidth),
                color = MonetaTheme.colors.onSurfaceVariant,
                style = MonetaTheme.typography.labelSmall,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
    }
}

/**
 * One line of the plan/fact matrix: optional [avatar] and [label], then a cell per month. A null
 * cell (no plan that month) shows a dash. [isTotal] sets the label in the title style.
 */
@Composable
fun BudgetMatrixRow(
    label: String,
    cells: List<BudgetMatrixCell?>,
    modifier: Modifier = Modifier,
    avatar: RowAvatar? = null,
    isTotal: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
            .padding(horizontal = Spacing.space4, vertical = Spacing.space1),
        horizontalArrangement = Arrangement.spacedBy(MatrixGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (avatar != null) CategoryAvatar(avatar.icon, avatar.color, size = 24.dp, iconSize = 16.dp)
            Text(
                text = label,
                color = MonetaTheme.colors.onSurface,
                style = if (isTotal) MonetaTheme.typography.titleSmall else MonetaTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        cells.forEach { cell -> MatrixCell(cell) }
    }
}

@Composable
private fun MatrixCell(cell: BudgetMatrixCell?) {
    val colors = MonetaTheme.colors
    val extended = MonetaTheme.extendedColors
    Column(
        modifier = Modifier.width(MatrixCellWidth),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (cell == null) {
            Text("—", color = colors.onSurfaceVariant, style = MonetaTheme.typography.labelMedium)
        } else {
            // A partial month (still running) is shown muted, an overspent one in the over colour.
            Text(
                text = cell.text,
                color = when {
                    cell.over -> extended.budgetOver
                    cell.partial -> colors.onSurfaceVariant
                    else -> colors.onSurface
                },
                style = MonetaTheme.typography.labelMedium.copy(fontFeatureSettings = "tnum"),
                maxLines = 1,
            )
            ProgressTrack(
                cell.fraction,
                if (cell.over) extended.budgetOver else extended.budgetOk,
                Modifier.alpha(if (cell.partial) 0.5f else 1f),
                height = 3.dp,
            )
        }
    }
}

/** Thin rounded track filled from the start to [fraction] (clamped to 0..1) in [color]. */
@Composable
private fun ProgressTrack(fraction: Float, color: Color, modifier: Modifier = Modifier, height: Dp = 6.dp) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(MtShapes.full)
            .background(MonetaTheme.colors.surfaceContainerHighest),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(fraction.coerceIn(0f, 1f))
                .height(height)
                .background(color),
        )
    }
}

/** A [DeltaValue] under an amount: a rise in the over colour, a fall in the ok colour. */
@Composable
private fun DeltaText(delta: DeltaValue) {
    val extended = MonetaTheme.extendedColors
    when (delta) {
        // No change shows nothing.
        DeltaValue.Same -> Unit
        DeltaValue.New -> Text("новая", color = MonetaTheme.colors.onSurfaceVariant, style = MonetaTheme.typography.labelSmall)
        is DeltaValue.Change -> Text(
            text = withCurrencyGlyphs(delta.text),
            color = if (delta.up) extended.budgetOver else extended.budgetOk,
            style = MonetaTheme.typography.labelSmall.copy(fontFeatureSettings = "tnum"),
            maxLines = 1,
        )
    }
}
