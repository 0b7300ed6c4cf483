/*
 * Provides the keypad's backspace icons as composable lambdas that take a tint.
 */
package app.moneta.core.designsystem.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import app.moneta.core.designsystem.icon.MtIcon

/**
 * Takes the tint from the caller and leaves the size to MtIcon's default.
 */
internal val backspaceIcon: @Composable (Color) -> Unit = { tint ->
    MtIcon(
        name = "backspace",
        tint = tint
    )
}

/**
 * Draws the same named icon with the same arguments as backspaceIcon.
 */
internal val secondBackspaceIcon: @Composable (Color) -> Unit = { tint ->
    MtIcon(
        name = "backspace",
        tint = tint
    )
}
