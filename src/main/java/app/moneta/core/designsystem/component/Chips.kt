package app.moneta.core.designsystem.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.designsystem.theme.TagColor

/**
 * Filter chip: an optional leading [icon], the [text] and, with [dropdown], a trailing
 * `arrow_drop_down` for chips that open a menu. A selected chip is filled with
 * `secondaryContainer`; an unselected one is outlined. [compact] lowers it from 32dp to 28dp;
 * a chip that is not [enabled] is faded and ignores taps.
 */
@Composable
fun MtFilterChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    dropdown: Boolean = false,
    compact: Boolean = false,
    icon: String? = null,
    enabled: Boolean = true,
) {
    val colors = MonetaTheme.colors
    val content = if (selected) colors.onSecondaryContainer else colors.onSurfaceVariant
    // Clip comes before the fill and the click, so both follow the rounded shape; the outline is
    // drawn only while unselected.
    Row(
        modifier = modifier
            // A disabled chip fades to the usual 38 %, outline and fill included.
            .alpha(if (enabled) 1f else 0.38f)
            .height(if (compact) 28.dp else 32.dp)
            .clip(MtShapes.sm)
            .background(if (selected) colors.secondaryContainer else Color.Transparent)
            .border(1.dp, if (selected) Color.Transparent else colors.outlineVariant, MtShapes.sm)
            .selectable(selected = selected, enabled = enabled, onClick = onClick, role = Role.Checkbox)
            .padding(
                start = if (icon != null) Spacing.space2 else Spacing.space3,
                end = if (dropdown) Spacing.space2 else Spacing.space3,
            ),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space1),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) MtIcon(icon, size = 18.dp, tint = content)
        Text(
            text = text,
            color = if (selected) colors.onSecondaryContainer else colors.onSurface,
            style = MonetaTheme.typography.labelLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (dropdown) MtIcon("arrow_drop_down", size = 18.dp, tint = content)
    }
}

/**
 * Tag chip: [text] on the tag's [color]. With [onClick] the chip is a button; without it, it is
 * only a label.
 */
@Composable
fun MtTagChip(
    text: String,
    color: TagColor,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    Text(
        text = text,
        modifier = modifier
            .clip(MtShapes.xs)
            .background(MonetaTheme.extendedColors.tag(color))
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = MonetaTheme.colors.onSurface,
        style = MonetaTheme.typography.labelMedium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** Dashed chip that adds a tag: a `+` and the [text]. */
@Composable
fun MtAddChip(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = MonetaTheme.colors
    Row(
        modifier = modifier
            .clip(MtShapes.xs)
            .dashedBorder(1.dp, colors.outline, MtShapes.xs)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(start = 4.dp, end = 6.dp, top = 2.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MtIcon("add", size = 14.dp, tint = colors.onSurfaceVariant)
        Text(
            text = text,
            color = colors.onSurfaceVariant,
            style = MonetaTheme.typography.labelMedium,
            maxLines = 1,
        )
    }
}

/** Chips in a row that wraps onto the next line when they do not fit the width. */
@Composable
fun ChipRow(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(Spacing.space1),
    ) {
        content()
    }
}

/** Small badge in the planned colours, e.g. «запланирована» in a planned row's subtitle. */
@Composable
fun PlannedBadge(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier
            .clip(MtShapes.xs)
            .background(MonetaTheme.extendedColors.plannedContainer)
            .padding(horizontal = 6.dp, vertical = 1.dp),
        color = MonetaTheme.extendedColors.onPlannedContainer,
        style = MonetaTheme.typography.labelSmall,
        maxLines = 1,
    )
}
