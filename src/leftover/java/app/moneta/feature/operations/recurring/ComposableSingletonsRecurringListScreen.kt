/*
 * Provides one reusable list item, an informational footnote: an info icon beside small muted text
 * saying recurring operations are not posted automatically and wait in the feed for Post or Skip.
 */
package app.moneta.feature.operations.recurring

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.Spacing

internal object ComposableSingletonsRecurringListScreenKt {
    /**
     * Has a LazyItemScope receiver, so it is used as item content in a lazy list; its 96 dp bottom
     * padding is much larger than the spacing tokens on the other sides.
     */
    internal val lambda1035844970: @Composable LazyItemScope.() -> Unit = {
        Row(
            modifier = Modifier.padding(
                start = Spacing.space4,
                top = Spacing.space3,
                end = Spacing.space4,
                bottom = 96.dp
            ),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Top alignment keeps the 18 dp icon level with the first line when the note wraps.
            MtIcon(
                name = "info",
                size = 18.dp,
                tint = MonetaTheme.colors.onSurfaceVariant
            )
            Text(
                text = "Регулярные сами не проводятся: в ленте они ждут «Провести» или «Пропустить».",
                color = MonetaTheme.colors.onSurfaceVariant,
                style = MonetaTheme.typography.bodySmall
            )
        }
    }
}
