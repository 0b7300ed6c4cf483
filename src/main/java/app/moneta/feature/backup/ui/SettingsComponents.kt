/*
 * Compose pieces for a settings screen: a top-bar title, uppercase section captions, a generic
 * row, and small trailing widgets for that row. Each piece takes its colors and typography from
 * MonetaTheme, and none of them holds state. SettingsRow is the main layout: it places a circular
 * leading icon, a title and optional subtitle column, and a trailing slot, and becomes tappable
 * only when it is given a click handler.
 */
package app.moneta.feature.backup.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.designsystem.theme.withCurrencyGlyphs

/** The settings screen's top-bar title. */
@Composable
internal fun SettingsTitle() {
    Text("Настройки", color = MonetaTheme.colors.onSurface)
}

/**
 * Uppercases the label before showing it. When first is true, the top padding shrinks from space4
 * to space2, so the first caption sits closer to the top bar than later captions.
 */
@Composable
internal fun SectionCaption(label: String, modifier: Modifier = Modifier, first: Boolean = false) {
    Text(
        label.uppercase(),
        modifier
            .fillMaxWidth()
            .padding(
                start = Spacing.space4,
                top = if (first) Spacing.space2 else Spacing.space4,
                end = Spacing.space4,
                bottom = Spacing.space1,
            ),
        color = MonetaTheme.colors.onSurfaceVariant,
        style = MonetaTheme.typography.labelSmall,
    )
}

/**
 * Rows are at least 56dp tall. Passing null for trailing or keeping the default empty lambda both
 * leave the trailing slot empty. A null onClick makes the row non-interactive.
 */
@Composable
internal fun SettingsRow(
    leadingGlyph: String,
    title: String,
    subtitle: String?,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = {},
    subtitleIcon: String? = null,
    subtitleColor: androidx.compose.ui.graphics.Color? = null,
    below: (@Composable () -> Unit)? = null,
    badge: Boolean = false,
) {
    val colors = MonetaTheme.colors
    val base = modifier
        .fillMaxWidth()
        .heightIn(min = 56.dp)
    // When onClick is null, an empty Modifier is used, so the row gets no click handling and no
    // Button role. The clickable modifier comes before padding, so the padded area is part of the
    // touch target too.
    val tap = if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier
    Row(
        base.then(tap).padding(horizontal = Spacing.space4, vertical = Spacing.space2),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(40.dp)
                .background(colors.surfaceContainerHigh, MtShapes.full),
            Alignment.Center,
        ) {
            MtIcon(leadingGlyph, tint = colors.onSurfaceVariant)
            // The badge is an 8dp error-colored dot pinned to the top-end corner of the 40dp icon
            // circle.
            if (badge) {
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .size(8.dp)
                        .background(colors.error, CircleShape),
                )
            }
        }
        // The weight makes this column take the width left over after the icon and trailing
        // content. Long titles are then ellipsized rather than pushing the trailing slot off the
        // row.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = colors.onSurface,
                style = MonetaTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (subtitle != null) {
                // Without a subtitleColor, the subtitle uses onSurfaceVariant. The same color
                // tints the optional 14dp subtitle icon.
                val subColor = subtitleColor ?: colors.onSurfaceVariant
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.space1),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (subtitleIcon != null) MtIcon(subtitleIcon, size = 14.dp, tint = subColor)
                    // The subtitle text goes through withCurrencyGlyphs before it is drawn. Its
                    // weight lets it fill the space after the icon and ellipsize on one line.
                    Text(
                        subtitle.withCurrencyGlyphs(),
                        color = subColor,
                        style = MonetaTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            // Extra content from below is drawn under the subtitle, inside the same weighted
            // column.
            below?.invoke()
        }
        trailing?.invoke()
    }
}

/**
 * A trailing chevron icon in onSurfaceVariant.
 */
@Composable
private fun ChevronTrailing() {
    MtIcon("chevron_right", tint = MonetaTheme.colors.onSurfaceVariant)
}

@Composable
internal fun CurrencyTrailing(label: String, enabled: Boolean = true) {
    val colors = MonetaTheme.colors
    // When enabled is false, the label is drawn in onSurface at 0.38 alpha instead of primary. The
    // label also goes through withCurrencyGlyphs.
    Text(
        label.withCurrencyGlyphs(),
        color = if (enabled) colors.primary else colors.onSurface.copy(alpha = 0.38f),
        style = MonetaTheme.typography.labelLarge,
        maxLines = 1,
    )
}
