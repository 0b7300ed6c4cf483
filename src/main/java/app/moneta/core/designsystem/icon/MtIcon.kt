package app.moneta.core.designsystem.icon

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.moneta.core.designsystem.resources.Res
import app.moneta.core.designsystem.resources.material_symbols_rounded
import app.moneta.core.designsystem.resources.material_symbols_rounded_filled
import org.jetbrains.compose.resources.Font

/**
 * Renders the bundled Material Symbols Rounded subset by its snake_case ligature [name]. The font is a
 * ligature font, so the glyph is produced by
 * drawing the ligature string and letting the shaper pick its glyph, NOT by a `String.toInt(16)` lookup.
 *
 * The size is applied via `Modifier.size(size)`, so the measured bounds MATCH the requested [size] at
 * any font scale: the glyph stays centered in its box and the box is stable even if the ligature can't
 * shape (e.g. if the font never loads), in which case [fallback] is drawn instead of the raw name text.
 * The glyph is drawn by baseline so the ligature advance never pushes the icon off to the left. [tint]
 * defaults to LocalContentColor so the themed toolbar/row tints still flow through. [contentDescription]
 * breaks the icon out of the merged semantics tree.
 */
@Composable
fun MtIcon(
    name: String,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    size: Dp = 24.dp,
    filled: Boolean = false,
    tint: Color = LocalContentColor.current,
    fallback: String = "category",
) {
    // Font is loaded here on every composition, and the filled flag picks which font it loads, so
    // the family below is keyed on that font.
    val iconFont = Font(if (filled) Res.font.material_symbols_rounded_filled else Res.font.material_symbols_rounded)
    val fontFamily = remember(iconFont) { FontFamily(iconFont) }
    val density = LocalDensity.current
    // Converting through density makes one em equal the box in pixels at any font scale, so the
    // glyph fills the box instead of growing with text size.
    val fontSizeSp = with(density) { size.toSp() }
    // For example, 24.dp at density 2 gives 48px, so the ligature-width limit is 72px.
    val boxPx = with(density) { size.toPx() }
    val style = TextStyle(fontSize = fontSizeSp, fontFamily = fontFamily)
    val measurer = rememberTextMeasurer()
    // The style is built from fontFamily and fontSizeSp, which are keys here. Tint is not a key
    // because color is applied only at draw time.
    val glyph = remember(name, fallback, fontFamily, fontSizeSp, measurer) {
        val primary = measurer.measure(name, style, softWrap = false, maxLines = 1)
        // A shaped ligature is about one glyph wide; a ligature that didn't shape (font missing) renders
        // as the full name text, far wider than the box, so render the fallback ligature instead.
        if (primary.size.width <= boxPx * LIGATURE_WIDTH_LIMIT) {
            primary
        } else {
            measurer.measure(fallback, style, softWrap = false, maxLines = 1)
        }
    }
    // Set (not merge) so this icon is its own semantics node even inside a merged subtree.
    val semantics: SemanticsPropertyReceiver.() -> Unit = remember(contentDescription) {
        { if (contentDescription != null) {
            this.contentDescription = contentDescription
            this.role = Role.Image
        } }
    }
    val draw = remember(glyph, tint) {
        { scope: DrawScope ->
            scope.clipRect {
                // Drawing happens inside a clip to the box. For example, a 48x48 box with a
                // 48px-wide glyph and a baseline of 40 gives a top-left of (0, 8).
                scope.drawText(
                    textLayoutResult = glyph,
                    color = tint,
                    topLeft = glyphTopLeft(
                        scope.size.width, scope.size.height, glyph.size.width.toFloat(), glyph.firstBaseline,
                    ),
                )
            }
        }
    }
    // The caller's modifier comes first, so its padding or size sits outside the fixed icon box.
    Box(
        modifier = modifier
            .size(size)
            .clearAndSetSemantics(semantics)
            .drawBehind(draw),
    )
}

/** Where to place a glyph of [layoutWidthPx] whose [firstBaselinePx] is measured from the glyph top, inside a
 *  [boxWidthPx] x [boxHeightPx] box: center it horizontally, and bottom-align the baseline so a wide ligature
 *  can never get clipped by centering a too-tall text block. */
internal fun glyphTopLeft(boxWidthPx: Float, boxHeightPx: Float, layoutWidthPx: Float, firstBaselinePx: Float): Offset =
    Offset(x = (boxWidthPx - layoutWidthPx) / 2f, y = boxHeightPx - firstBaselinePx)

// Shaped glyphs measure roughly one em wide; 1.5x the box separates them from an unshaped name,
// which is many characters wide.
private const val LIGATURE_WIDTH_LIMIT = 1.5f
