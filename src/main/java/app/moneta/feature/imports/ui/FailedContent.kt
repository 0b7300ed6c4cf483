/*
 * Shows why an import failed: a centered column holds an error icon, then a title and a body text
 * that the title() and text() extensions derive from the ImportFailure. Colors and type styles
 * come from MonetaTheme.
 */
package app.moneta.feature.imports.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.feature.imports.ImportFailure
import app.moneta.feature.imports.ui.text.text
import app.moneta.feature.imports.ui.text.title

@Composable
internal fun FailedContent(reason: ImportFailure, modifier: Modifier = Modifier) {
    val colors = MonetaTheme.colors
    // The padding is chained onto the caller's modifier, so anything the caller sets sits outside
    // it.
    Column(
        modifier = modifier.padding(horizontal = Spacing.space4, vertical = Spacing.space8),
        verticalArrangement = Arrangement.spacedBy(Spacing.space3),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MtIcon(name = "error", size = 40.dp, tint = colors.error)
        // Full width lets TextAlign.Center center each wrapped line across the whole column.
        Text(
            text = reason.title(),
            modifier = Modifier.fillMaxWidth(),
            style = MonetaTheme.typography.titleMedium,
            color = colors.onSurface,
            textAlign = TextAlign.Center,
        )
        // The body text uses bodyMedium and onSurfaceVariant, set apart from the title above it.
        Text(
            text = reason.text(),
            modifier = Modifier.fillMaxWidth(),
            style = MonetaTheme.typography.bodyMedium,
            color = colors.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}
