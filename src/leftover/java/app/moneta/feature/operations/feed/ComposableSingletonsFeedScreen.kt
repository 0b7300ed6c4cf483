/*
 * Holds reusable composable lambdas as shared values: a theme-coloured snackbar, a tinted
 * recurring-event icon, and a blank lazy-list item of fixed height.
 */
package app.moneta.feature.operations.feed

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes

internal object ComposableSingletonsFeedScreen {
    /**
     * Draws each SnackbarData as a Snackbar inset 12 dp on both sides, using the extra-small shape
     * and the theme's inverse colors.
     */
    val lambda37249308:  @Composable (SnackbarData) -> Unit = { data ->
            val colors = MonetaTheme.colors
            Snackbar(
                data,
                modifier = Modifier.padding(horizontal = 12.dp),
                shape = MtShapes.xs,
                containerColor = colors.inverseSurface,
                contentColor = colors.inverseOnSurface,
                actionColor = colors.inversePrimary,
            )
    }

    /**
     * Shows the "event_repeat" icon tinted with the theme's onSurfaceVariant color.
     */
    val lambda374123775:  @Composable () -> Unit = {
            MtIcon(
               "event_repeat",
                tint = MonetaTheme.colors.onSurfaceVariant
            )
    }

    /**
     * A lazy-list item that only adds 88 dp of empty height.
     */
    val lambda1085194966:  @Composable LazyItemScope.() -> Unit = {
                    Spacer(Modifier.height(88.dp))
        }

}
