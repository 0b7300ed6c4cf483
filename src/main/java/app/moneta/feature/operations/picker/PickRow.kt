package app.moneta.feature.operations.picker

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.moneta.core.designsystem.component.ButtonVariant
import app.moneta.core.designsystem.component.MtButton
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing

/**
 * Top bar of a picker page: a back button, the [title] and, when [actionText] is given, a text
 * button that calls [onAction].
 */
@Composable
internal fun PickerHeader(
    title: String,
    onBack: () -> Unit,
    actionText: String? = null,
    onAction: () -> Unit = {},
) {
    Row(
        Modifier.fillMaxWidth().height(64.dp).padding(horizontal = Spacing.space1),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space1),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 48dp box keeps the minimum touch target; clipping before clickable confines the ripple.
        Box(
            Modifier.size(48.dp).clip(MtShapes.full).clickable(role = Role.Button, onClick = onBack),
            contentAlignment = Alignment.Center,
        ) { MtIcon("arrow_back", contentDescription = "Назад", tint = MonetaTheme.colors.onSurface) }
        Text(
            title,
            modifier = Modifier.weight(1f),
            style = MonetaTheme.typography.titleLarge,
            color = MonetaTheme.colors.onSurface,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (actionText != null) {
            MtButton(actionText, onAction, variant = ButtonVariant.Text)
        }
    }
}

/**
 * One picker row: the [leading] slot, the [title] with an optional [subtitle], and an optional
 * [trailing] slot. A null [title] leaves the text to the leading slot. [indent] shifts the row
 * right, for subcategories.
 */
@Composable
internal fun PickRow(
    onClick: () -> Unit,
    leading: @Composable () -> Unit,
    title: String?,
    subtitle: String?,
    trailing: (@Composable () -> Unit)? = null,
    indent: Dp = 0.dp,
) {
    val colors = MonetaTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(start = Spacing.space4 + indent, end = Spacing.space4, top = Spacing.space2, bottom = Spacing.space2),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading()
        // The text column takes the width left by the slots, so long names ellipsize.
        Column(Modifier.weight(1f)) {
            if (title != null) {
                Text(
                    title,
                    color = colors.onSurface,
                    style = MonetaTheme.typography.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (subtitle != null) {
                Text(
                    subtitle,
                    color = colors.onSurfaceVariant,
                    style = MonetaTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        trailing?.invoke()
    }
}

/** A 40dp round icon on the container colour, for rows without a category avatar. */
@Composable
internal fun PickIcon(icon: String) {
    Box(
        Modifier.size(40.dp).clip(MtShapes.full).background(MonetaTheme.colors.surfaceContainerHigh),
        contentAlignment = Alignment.Center,
    ) { MtIcon(icon, tint = MonetaTheme.colors.onSurfaceVariant) }
}
