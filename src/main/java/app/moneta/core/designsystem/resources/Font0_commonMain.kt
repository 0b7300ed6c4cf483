/*
 * Declares the module's font resources as lazy extension properties on Res.font and registers each
 * of them in a name-keyed map. Each property builds a FontResource whose id is "font:" plus the
 * font name. That resource has a single ResourceItem with an empty qualifier set, and the item's
 * path is MD plus "font/" plus the file name. _collectCommonMainFont0Resources adds every property
 * under its bare name. allFontResources calls it once to fill its map.
 */
package app.moneta.core.designsystem.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * For example, this property resolves to
 * composeResources/app.moneta.core.designsystem.resources/font/material_symbols_rounded.ttf. The
 * font is built only on its first access.
 */
@OptIn(InternalResourceApi::class)
internal val Res.font.material_symbols_rounded: FontResource by lazy { FontResource("font:material_symbols_rounded", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/material_symbols_rounded.ttf", -1, -1)
    )) }

@OptIn(InternalResourceApi::class)
internal val Res.font.material_symbols_rounded_filled: FontResource by lazy { FontResource("font:material_symbols_rounded_filled", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/material_symbols_rounded_filled.ttf", -1, -1)
    )) }

@OptIn(InternalResourceApi::class)
internal val Res.font.noto_sans_armenian_medium: FontResource by lazy { FontResource("font:noto_sans_armenian_medium", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/noto_sans_armenian_medium.ttf", -1, -1)
    )) }

@OptIn(InternalResourceApi::class)
internal val Res.font.noto_sans_armenian_regular: FontResource by lazy { FontResource("font:noto_sans_armenian_regular", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/noto_sans_armenian_regular.ttf", -1, -1)
    )) }

@OptIn(InternalResourceApi::class)
internal val Res.font.noto_sans_armenian_semibold: FontResource by lazy { FontResource("font:noto_sans_armenian_semibold", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/noto_sans_armenian_semibold.ttf", -1, -1)
    )) }

@OptIn(InternalResourceApi::class)
internal val Res.font.onest_bold: FontResource by lazy { FontResource("font:onest_bold", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/onest_bold.ttf", -1, -1)
    )) }

@OptIn(InternalResourceApi::class)
internal val Res.font.onest_medium: FontResource by lazy { FontResource("font:onest_medium", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/onest_medium.ttf", -1, -1)
    )) }

@OptIn(InternalResourceApi::class)
internal val Res.font.onest_regular: FontResource by lazy { FontResource("font:onest_regular", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/onest_regular.ttf", -1, -1)
    )) }

@OptIn(InternalResourceApi::class)
internal val Res.font.onest_semibold: FontResource by lazy { FontResource("font:onest_semibold", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/onest_semibold.ttf", -1, -1)
    )) }

/**
 * This prefix repeats the directory that Res.readBytes and Res.getUri hard-code, so changing only
 * one of them makes font paths and byte reads point at different folders.
 */
private const val MD: String = "composeResources/app.moneta.core.designsystem.resources/"

/**
 * Map keys drop the "font:" prefix that the resource ids carry. Because put replaces an existing
 * key, two fonts with the same name would leave only the later one. A new font needs both a
 * property above and a line here before it appears in allFontResources.
 */
@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("material_symbols_rounded", Res.font.material_symbols_rounded)
  map.put("material_symbols_rounded_filled", Res.font.material_symbols_rounded_filled)
  map.put("noto_sans_armenian_medium", Res.font.noto_sans_armenian_medium)
  map.put("noto_sans_armenian_regular", Res.font.noto_sans_armenian_regular)
  map.put("noto_sans_armenian_semibold", Res.font.noto_sans_armenian_semibold)
  map.put("onest_bold", Res.font.onest_bold)
  map.put("onest_medium", Res.font.onest_medium)
  map.put("onest_regular", Res.font.onest_regular)
  map.put("onest_semibold", Res.font.onest_semibold)
}
