package app.moneta.core.designsystem.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.CategoryColor
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes

/**
 * Round category avatar: the [icon] centred on the category [color]. [size] is the circle,
 * [iconSize] the glyph inside it; an empty [icon] leaves the circle plain.
 */
@Composable
fun CategoryAvatar(
    icon: String,
    color: CategoryColor,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    iconSize: Dp = 24.dp,
) {
    // The caller's modifier comes first, so a ring drawn behind it sits outside the clipped circle.
    Box(
        modifier = modifier
            .size(size)
            .clip(MtShapes.full)
            .background(MonetaTheme.extendedColors.category(color)),
        contentAlignment = Alignment.Center,
    ) {
        if (icon.isNotEmpty()) MtIcon(icon, size = iconSize, tint = MonetaTheme.colors.onSurface)
    }
}
