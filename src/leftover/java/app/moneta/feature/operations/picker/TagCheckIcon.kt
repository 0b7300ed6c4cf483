/*
 * Draws a checkbox icon for a tag's selection state, and checked chooses both the glyph name and
 * the tint.
 */
package app.moneta.feature.operations.picker

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable

import app.moneta.core.designsystem.icon.MtIcon

private class TagCheckIcon(private val checked: Boolean, private val colors: ColorScheme) {
    @Composable
    fun Content() {
        val glyph = if (checked) "check_box" else "check_box_outline_blank"
        MtIcon(
            glyph,
            tint = if (checked) colors.primary else colors.onSurfaceVariant,
        )
    }
}
