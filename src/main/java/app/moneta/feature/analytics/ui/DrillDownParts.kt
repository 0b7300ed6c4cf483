/*
 * Provides four small stateless composables for report screens: a removable filter chip, a titled
 * section card, a compact tag label and a single-line number text. Each reads colors and
 * typography from MonetaTheme and shapes from MtShapes at composition time, so it follows the
 * active theme. RemovableChip passes removal back to its caller through onRemove. ReportSection
 * places the caller's ColumnScope content under its title in one shared Column.
 */
package app.moneta.feature.analytics.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.moneta.core.designsystem.component.CategoryAvatar
import app.moneta.core.designsystem.component.RowAvatar
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.withCurrencyGlyphs

/**
 * The chip keeps no visible state of its own, so the caller must stop showing it after onRemove
 * fires.
 */
@Composable
internal fun RemovableChip(
    label: String,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
    avatar: RowAvatar? = null,
) {
    val colors = MonetaTheme.colors
    // Clip comes before background so the fill follows the sm shape. With an avatar, the start
    // padding drops from 8.dp to 4.dp and the gap grows from 2.dp to 4.dp, giving 4 + 20 (avatar)
    // + 4 dp before the label starts.
    Row(
        modifier
            .height(28.dp)
            .clip(MtShapes.sm)
            .background(colors.secondaryContainer)
            .border(1.dp, colors.secondaryContainer, MtShapes.sm)
            .clickable(
                onClickLabel = "Снять фильтр",
                role = Role.Button,
                onClick = onRemove,
            )
            .padding(start = if (avatar != null) 4.dp else 8.dp, end = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(if (avatar != null) 4.dp else 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (avatar != null) {
            CategoryAvatar(avatar.icon, avatar.color, size = 20.dp, iconSize = 14.dp)
        }
        Text(
            label,
            color = colors.onSecondaryContainer,
            maxLines = 1,
            style = MonetaTheme.typography.labelLarge.copy(
                fontSize = 13.sp,
                lineHeight = 18.sp,
            ),
        )
        // This icon has no click handler, so a tap on it reaches the Row's clickable like a tap
        // anywhere else on the chip.
        MtIcon(
            name = "close",
            contentDescription = "Убрать",
            size = 16.dp,
            tint = colors.onSecondaryContainer,
        )
    }
}

/**
 * Title and content share one Column, so spacing separates the title from the first content item
 * as well as each item from the next. With the default, each gap is 6.dp.
 */
@Composable
internal fun ReportSection(
    title: String,
    modifier: Modifier = Modifier,
    spacing: Dp = 6.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier
            .fillMaxWidth()
            .clip(MtShapes.lg)
            .background(MonetaTheme.colors.surfaceContainerLow)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(spacing),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            title,
            color = MonetaTheme.colors.onSurface,
            style = MonetaTheme.typography.titleSmall,
        )
        content()
    }
}

/**
 * The row has a fixed 18.dp height, and the text is limited to maxLines = 1 so it stays inside
 * that height.
 */
@Composable
internal fun MarkLabel(
    text: String,
    modifier: Modifier = Modifier,
    icon: String? = null,
) {
    val colors = MonetaTheme.colors
    Row(
        modifier
            .height(18.dp)
            .clip(MtShapes.xs)
            .background(colors.surfaceContainerHigh)
            .padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // spacedBy only inserts space between children, so without an icon the 2.dp gap disappears
        // and the text sits right after the padding.
        if (icon != null) {
            MtIcon(name = icon, size = 12.dp, tint = colors.onSurfaceVariant)
        }
        Text(
            text,
            color = colors.onSurfaceVariant,
            maxLines = 1,
            style = MonetaTheme.typography.labelSmall.copy(letterSpacing = 0.sp),
        )
    }
}

/**
 * Defaults read the theme when the function is called. Text passes through withCurrencyGlyphs
 * before display, and softWrap false with maxLines 1 keeps an amount on one line. When bold is
 * false the style's own weight is kept; when true it becomes SemiBold.
 */
@Composable
internal fun NumberText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MonetaTheme.typography.bodyMedium,
    color: Color = MonetaTheme.colors.onSurface,
    bold: Boolean = false,
) {
    // Tabular figures keep digits aligned in columns of amounts
    Text(
        text.withCurrencyGlyphs(),
        modifier = modifier,
        color = color,
        softWrap = false,
        maxLines = 1,
        style = style.copy(
            fontWeight = if (bold) FontWeight.SemiBold else style.fontWeight,
            fontFeatureSettings = "tnum",
        ),
    )
}
