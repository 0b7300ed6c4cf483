/*
 * Two shared building blocks for the accounts screens, both coloured from MonetaTheme so they
 * follow the active theme. One wraps a named MtIcon in an icon button of fixed size, and the other
 * places an icon beside text on a rounded, tinted panel.
 */
package app.moneta.feature.accounts.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing

/** Icon button with a 48dp touch target, used in headers. */
@Composable
fun HeaderIconButton(icon: String, description: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    IconButton(
        onClick = onClick,
        modifier = modifier.size(48.dp),
    ) {
        // description becomes the icon's content description, the only label accessibility
        // services get, since the button shows no text.
        MtIcon(
            name = icon,
            contentDescription = description,
            tint = MonetaTheme.colors.onSurface,
        )
    }
}

/** A soft informational plate with an info icon and a short text. */
@Composable
fun InfoPlate(text: String, modifier: Modifier = Modifier) {
    // Clip runs before background so the fill takes the rounded shape, and padding runs after
    // background so the tinted area includes the inner spacing.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(MtShapes.md)
            .background(MonetaTheme.colors.surfaceContainerHigh)
            .padding(Spacing.space3),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
        verticalAlignment = Alignment.Top,
    ) {
        // With the Row aligned to Top, this 18dp icon stays beside the first line when the text
        // wraps.
        MtIcon(name = "info", tint = MonetaTheme.colors.onSurfaceVariant, size = 18.dp)
        Text(
            text = text,
            style = MonetaTheme.typography.bodySmall,
            color = MonetaTheme.colors.onSurfaceVariant,
        )
    }
}
