/*
 * Draws a 64 dp top bar with a back icon at the start and a single-line title in the rest of the
 * row. Tapping the icon calls the caller's onBack, and the title's row weight gives it whatever
 * width the icon leaves.
 */
package app.moneta.feature.categories.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing

@Composable
fun ScreenHeader(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(64.dp)
            .padding(horizontal = Spacing.space1),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon comes first in the row, so the title always starts after it, and its content
        // description is fixed rather than taken from the title.
        HeaderIcon(icon = "arrow_back", description = "Назад", onClick = onBack)
        // A weight of 1f makes the title fill only the width left after the 48 dp icon, and one
        // max line keeps long titles from growing past the bar's fixed height.
        Text(
            text = title,
            style = MonetaTheme.typography.titleLarge,
            color = MonetaTheme.colors.onSurface,
            maxLines = 1,
            modifier = Modifier.weight(1f).padding(horizontal = Spacing.space2),
        )
    }
}

@Composable
private fun HeaderIcon(icon: String, description: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(MtShapes.full)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        MtIcon(
            name = icon,
            contentDescription = description,
            tint = MonetaTheme.colors.onSurfaceVariant,
        )
    }
}
