package app.moneta.core.designsystem.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import app.moneta.core.designsystem.theme.withCurrencyGlyphs

// A row with a swap button and the rate text beside it.
@Composable
fun RateLine(
    text: String,
    onSwap: () -> Unit,
    modifier: Modifier = Modifier,
    swapContentDescription: String = "Поменять счета местами",
) {
    // Filling the width with centered spacing keeps the button and text together as a centered
    // pair instead of pushing them to the edges.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space2, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clipping before clickable keeps the press ripple inside the circle; the 40 dp box, not
        // the icon, sets the tap target.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(MtShapes.full)
                .clickable(role = Role.Button, onClick = onSwap),
            contentAlignment = Alignment.Center,
        ) {
            // The Box has no label of its own, so this description is what accessibility services
            // read for the swap button.
            MtIcon(
                name = "swap_vert",
                contentDescription = swapContentDescription,
                tint = MonetaTheme.colors.primary,
            )
        }
        // The rate text is shown after withCurrencyGlyphs, not exactly as passed in.
        Text(
            text = withCurrencyGlyphs(text),
            color = MonetaTheme.colors.onSurfaceVariant,
            style = MonetaTheme.amountTypography.small,
        )
    }
}
