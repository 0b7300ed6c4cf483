/*
 * Draws an import progress panel purely from a ProgressModel, keeping no state of its own, so
 * every recomposition rebuilds it from the model. ProgressContent lays out a heading with the
 * title and an optional percent, then the bar from ProgressTrack, an optional counter, one StepRow
 * per step, and an optional notice. The percent text and the bar come from separate fields,
 * percent and fraction, so each can be present or absent on its own. Colors and type styles are
 * read from MonetaTheme in each composable.
 */
package app.moneta.feature.imports.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Radius
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.feature.imports.ui.model.ProgressModel
import app.moneta.feature.imports.ui.model.ProgressStep
import app.moneta.feature.imports.ui.model.StepStatus

/**
 * Progress panel: a progress bar with counter/percent, an ordered step checklist
 * and an optional notice about recurring-operation rules.
 */
@Composable
fun ProgressContent(
    model: ProgressModel,
    modifier: Modifier = Modifier,
) {
    val colors = MonetaTheme.colors
    val type = MonetaTheme.typography
    // Scroll comes before padding, so the padding sits inside the scrolled content and scrolls
    // with it. The 20dp gap goes between the heading block, the steps block and the notice.
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Spacing.space4, vertical = Spacing.space2),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // ── Heading + bar ────────────────────────────────────────────────────
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.space2)) {
            // Bottom alignment lines up the bottom edges of the title and the percent, which use
            // different text styles.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
                // Weight 1f gives the title all leftover width, which pushes the percent to the
                // right edge.
                Text(
                    text = model.title,
                    style = type.titleMedium,
                    color = colors.onSurface,
                    modifier = Modifier.weight(1f),
                )
                // The percent is joined to its sign by a non-breaking space, so 42 renders as "42
                // %" and never splits across lines.
                if (model.percent != null) {
                    Text(
                        text = "${model.percent}\u00A0%",
                        style = MonetaTheme.amountTypography.medium,
                        color = colors.onSurface,
                    )
                }
            }
            // A null fraction gives the indeterminate animation even when a percent is shown
            // above.
            ProgressTrack(model.fraction)
            if (model.counter != null) {
                Text(
                    text = model.counter,
                    style = type.bodySmall,
                    color = colors.onSurfaceVariant,
                )
            }
        }

        // ── Steps ────────────────────────────────────────────────────────────
        Column {
            // Steps appear in list order. An empty list still leaves this zero-height Column as a
            // child, so the 20dp gaps around it remain.
            model.steps.forEach { step -> StepRow(step) }
        }

        // ── Rules-applying notice ────────────────────────────────────────────
        if (model.showRulesNotice) {
            // The background is drawn with the md shape before the padding, so the tinted area
            // includes the inner padding.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.surfaceContainerLow, MtShapes.md)
                    .padding(Spacing.space3),
                horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
                verticalAlignment = Alignment.Top,
            ) {
                MtIcon(
                    "event_repeat",
                    size = 18.dp,
                    tint = MonetaTheme.extendedColors.planned,
                )
                Text(
                    text = "После загрузки покажем правила регулярных операций — вы выберете, какие перенести.",
                    style = type.bodySmall,
                    color = colors.onSurfaceVariant,
                )
            }
        }
    }
}

/** Determinate bar when [fraction] is known, indeterminate otherwise. */
@Composable
private fun ProgressTrack(fraction: Float?) {
    // One base modifier serves both branches, so the determinate and indeterminate bars share the
    // 8dp height, the clipped corners and the accessibility label.
    val colors = MonetaTheme.colors
    val shape = RoundedCornerShape(Radius.xs)
    val budgetOk = MonetaTheme.extendedColors.budgetOk
    val base = Modifier
        .fillMaxWidth()
        .height(8.dp)
        .clip(shape)
        .semantics { contentDescription = "Прогресс импорта" }
    if (fraction == null) {
        // A gapSize of 0dp keeps the indicator a single continuous strip against the track.
        LinearProgressIndicator(
            modifier = base,
            color = budgetOk,
            trackColor = colors.surfaceContainerHighest,
            gapSize = 0.dp,
        )
    } else {
        // The determinate bar is two nested Rows: the outer one paints the track color, and the
        // inner one paints the filled part. The fraction is clamped to 0..1, so 0.25 fills a
        // quarter of the width, 1.3 fills all of it and -0.2 fills none.
        Row(
            modifier = base.background(colors.surfaceContainerHighest),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(fraction.coerceIn(0f, 1f))
                    .background(budgetOk),
            ) {}
        }
    }
}

/**
 * Renders one checklist row for a step: a status icon, the title with an optional note, and an
 * optional count on the right.
 */
@Composable
private fun StepRow(step: ProgressStep) {
    val colors = MonetaTheme.colors
    val type = MonetaTheme.typography
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 32dp slot keeps titles aligned across rows, whichever icon the status picks.
        Row(modifier = Modifier.width(32.dp)) {
            // Each of the three statuses maps to its own icon and spoken label. Only DONE uses the
            // filled icon, and WAITING uses the outline color.
            when (step.status) {
                StepStatus.DONE -> MtIcon(
                    "check_circle",
                    contentDescription = "Готово",
                    tint = colors.primary,
                    filled = true,
                )
                StepStatus.ACTIVE -> MtIcon(
                    "progress_activity",
                    contentDescription = "Выполняется",
                    tint = colors.primary,
                )
                StepStatus.WAITING -> MtIcon(
                    "radio_button_unchecked",
                    contentDescription = "Ожидает",
                    tint = colors.outline,
                )
            }
        }
        // Weight 1f lets the title and note take the space left over, so a long title wraps
        // instead of pushing the count off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = step.title, style = type.bodyLarge, color = colors.onSurface)
            if (step.note != null) {
                Text(text = step.note, style = type.bodySmall, color = colors.onSurfaceVariant)
            }
        }
        // The count is kept to one unwrapped line, so a figure is never broken between lines.
        if (step.count != null) {
            Text(
                text = step.count,
                style = MonetaTheme.amountTypography.small,
                color = colors.onSurfaceVariant,
                maxLines = 1,
                softWrap = false,
            )
        }
    }
}

private const val PROGRESS_LABEL = "Прогресс импорта"

private const val STATUS_DONE = "Готово"
private const val STATUS_ACTIVE = "Выполняется"
private const val STATUS_WAITING = "Ожидает"
