/*
 * Spacing steps in dp, where each value is its suffix times 4, so space6 is 24.
 */
package app.moneta.core.designsystem.theme

import androidx.compose.ui.unit.dp

/** 4-pt spacing grid. */
object Spacing {
    val space1 = 4.dp
    val space2 = 8.dp
    val space3 = 12.dp
    val space4 = 16.dp
    val space6 = 24.dp
    val space8 = 32.dp
    val space16 = 64.dp
}
