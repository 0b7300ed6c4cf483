package app.moneta.core.designsystem.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.Spacing

/**
 * Defaults to false, so a row outside any group gets full height, padding and outline.
 */
private val LocalInFieldGroup = androidx.compose.runtime.staticCompositionLocalOf { false }

@Composable
private fun FieldRow(
    icon: String,
    modifier: Modifier,
    focused: Boolean,
    isError: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    val colors = MonetaTheme.colors
    val inFieldGroup = LocalInFieldGroup.current
    // Error outranks focus, and both outrank the group rule, so a grouped field still shows an
    // error or primary line while an idle one draws none.
    val borderColor = when {
        isError -> colors.error
        focused -> colors.primary
        inFieldGroup -> Color.Transparent
        else -> colors.outlineVariant
    }
    val borderStroke = if (focused) 2.dp else 1.dp
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(if (inFieldGroup) 40.dp else 44.dp)
            // Bottom border line
            .drawBehind {
                val strokePx = borderStroke.toPx()
                // The stroke sits just inside the row's bottom edge. Drawing comes before the
                // padding, so the line spans the full width.
                drawRect(
                    color = borderColor,
                    topLeft = Offset(0f, size.height - strokePx),
                    size = Size(size.width, strokePx),
                )
            }
            .padding(horizontal = if (inFieldGroup) 0.dp else Spacing.space1),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MtIcon(icon, size = 20.dp, tint = colors.onSurfaceVariant)
        content()
    }
}
