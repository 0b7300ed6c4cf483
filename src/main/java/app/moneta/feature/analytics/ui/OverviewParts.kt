/*
 * Small Compose building blocks for analytics overview screens: a legend row, a section header,
 * two tinted note boxes, a progress bar and a text link. Each reads MonetaTheme colors and
 * typography while composing and shares no state with the others, so callers can place them in any
 * order. Icons get a null contentDescription, so accessibility services read only the text beside
 * them. Legend labels and info-note text pass through withCurrencyGlyphs before display, while
 * header titles, trailing captions and link text are shown as given.
 */
package app.moneta.feature.analytics.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.moneta.core.designsystem.component.dashedBorder
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.withCurrencyGlyphs

/**
 * A row of legend entries; each entry's [LegendMark] selects its swatch shape.
 * An optional trailing icon and label are right-aligned.
 */
@Composable
internal fun OverviewLegend(
    items: List<Pair<LegendMark, String>>,
    modifier: Modifier = Modifier,
    trailing: String? = null,
    trailingIcon: String? = null,
) {
    val colors = MonetaTheme.colors
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Entries are spaced 16dp apart, with 6dp between each mark and its label. Labels are held
        // to one unwrapped line.
        items.forEach { (mark, label) ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                LegendMarkBox(mark)
                Text(withCurrencyGlyphs(label), style = MonetaTheme.typography.bodySmall, color = colors.onSurfaceVariant, maxLines = 1, softWrap = false)
            }
        }
        // The trailing group takes weight(1f), so it absorbs the leftover width and its End
        // arrangement pushes the icon and caption to the right edge. A trailingIcon is ignored
        // unless trailing is also set.
        if (trailing != null) {
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(2.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (trailingIcon != null) {
                    MtIcon(name = trailingIcon, contentDescription = null, size = 16.dp, tint = colors.onSurfaceVariant)
                }
                Text(trailing, style = MonetaTheme.typography.bodySmall, color = colors.onSurfaceVariant, maxLines = 1, softWrap = false)
            }
        }
    }
}

@Composable
private fun LegendMarkBox(mark: LegendMark) {
    // Line is a 14x3dp rounded bar, DashedLine is a 14x2dp dashed stroke, Swatch is a filled 10dp
    // square and DashedBox is a 10dp square drawn only as a dashed outline.
    when (mark) {
        is LegendMark.Line ->
            Box(Modifier.width(14.dp).height(3.dp).clip(MtShapes.full).background(mark.color))

        is LegendMark.DashedLine ->
            Canvas(Modifier.width(14.dp).height(2.dp)) {
                // The stroke runs through the vertical center and is as thick as the canvas is
                // tall, so the dashes fill the 2dp strip. The pattern is 4dp on and 2dp off,
                // converted to pixels inside the draw scope.
                drawLine(
                    color = mark.color,
                    start = Offset(0f, size.height / 2f),
                    end = Offset(size.width, size.height / 2f),
                    strokeWidth = size.height,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 2.dp.toPx())),
                )
            }

        is LegendMark.Swatch ->
            Box(Modifier.size(10.dp).clip(MtShapes.xs).background(mark.color))

        is LegendMark.DashedBox ->
            Box(Modifier.size(10.dp).dashedBorder(width = 1.dp, color = mark.color, shape = MtShapes.xs, dash = 2.dp, gap = 1.5.dp))
    }
}

/** A report-card title with an optional leading icon and trailing caption. */
@Composable
fun ReportSectionHeader(
    title: String,
    modifier: Modifier = Modifier,
    icon: String? = null,
    trailing: String? = null,
    color: Color = Color.Unspecified,
) {
    val colors = MonetaTheme.colors
    // Color.Unspecified means no override, and the title then uses onSurface. The icon below falls
    // back to onSurfaceVariant instead, so a custom color tints both, while the default leaves the
    // icon softer than the title.
    val tone = if (color != Color.Unspecified) color else colors.onSurface
    Row(
        modifier = modifier.fillMaxWidth().padding(top = 12.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) MtIcon(icon, contentDescription = null, size = 18.dp, tint = if (color != Color.Unspecified) color else colors.onSurfaceVariant)
            // The title ellipsizes inside its weighted slot, while the trailing caption keeps its
            // full single-line width, so a long title is the part that gets cut.
            Text(title, style = MonetaTheme.typography.titleSmall, color = tone, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (trailing != null) Text(trailing, style = MonetaTheme.typography.bodySmall, color = colors.onSurfaceVariant, maxLines = 1, softWrap = false)
    }
}

/** A soft tinted callout note. */
@Composable
fun OverviewInfoNote(text: String, modifier: Modifier = Modifier, icon: String = "info", tint: Color = Color.Unspecified) {
    val colors = MonetaTheme.colors
    // The same accent tints both the icon and the text.
    val accent = if (tint == Color.Unspecified) colors.onSurfaceVariant else tint
    // The clip comes before the background, so the fill gets rounded corners. The padding comes
    // after it, so the content is inset inside the tinted area.
    Row(
        modifier = modifier.fillMaxWidth().clip(MtShapes.md).background(colors.surfaceContainerLow).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        MtIcon(icon, contentDescription = null, size = 18.dp, tint = accent)
        Text(withCurrencyGlyphs(text), style = MonetaTheme.typography.bodySmall, color = accent)
    }
}

/** A soft tinted note with a leading icon and free content, like [OverviewInfoNote]. */
@Composable
fun OverviewNote(icon: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val colors = MonetaTheme.colors
    Row(
        modifier = modifier.fillMaxWidth().clip(MtShapes.md).background(colors.surfaceContainerLow).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        MtIcon(icon, contentDescription = null, size = 18.dp, tint = colors.onSurfaceVariant)
        // The content lambda runs in ColumnScope, so several children stack vertically beside the
        // icon.
        Column(content = content)
    }
}

/** Determinate progress bar; [fraction] is clamped to 0f..1f. */
@Composable
fun OverviewProgress(fraction: Float, modifier: Modifier = Modifier) {
    val colors = MonetaTheme.colors
    // The track is clipped to the full shape, which also rounds the left end of the inner fill.
    Box(modifier.height(6.dp).clip(MtShapes.full).background(colors.surfaceContainerHighest), contentAlignment = Alignment.TopStart) {
        // For example, a fraction of 0.35 fills 35% of the track, 1.4 fills all of it, and -0.2
        // shows no fill.
        Box(Modifier.fillMaxHeight().fillMaxWidth(fraction.coerceIn(0f, 1f)).background(colors.primary))
    }
}

/** A text link with a trailing chevron. */
@Composable
fun OverviewTextLink(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val colors = MonetaTheme.colors
    // The clip comes before clickable, which keeps the ripple inside the pill. The padding is
    // applied after clickable, so the horizontal padding is part of the 40dp-high touch area.
    Row(
        modifier = modifier
            .height(40.dp)
            .clip(MtShapes.full)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, style = MonetaTheme.typography.labelLarge, color = colors.primary)
        MtIcon(name = "chevron_right", contentDescription = null, size = 18.dp, tint = colors.primary)
    }
}
