/*
 * Fixed corner radii in dp, growing from 4 for xs to 28 for xl.
 */
package app.moneta.core.designsystem.theme

import androidx.compose.ui.unit.dp

/** Corner radii. */
object Radius {
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 28.dp
}
