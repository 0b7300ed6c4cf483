/*
 * Builds the keypad's done-key icon from an icon name.
 */
package app.moneta.core.designsystem.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.moneta.core.designsystem.icon.MtIcon

/**
 * Returns a lambda that takes its tint from the caller, with the size fixed at 32dp.
 */
internal fun keypadDoneIcon(doneIcon: String): @Composable (Color) -> Unit =
    { tint -> MtIcon(doneIcon, size = 32.dp, tint = tint) }
