package app.moneta.core.designsystem.theme

import androidx.compose.ui.unit.dp

/** Elevation levels used across the design system. */
object Elevation {
    /**
     * Only levels 1 and 3 exist; level3 is 6 dp.
     */
    val level1 = 1.dp
    val level3 = 6.dp
}
