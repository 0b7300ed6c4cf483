/*
 * Builds one name-keyed lookup map per resource kind as lazy extension properties on Res. Only the
 * font map is filled: a fresh mutable map is passed to _collectCommonMainFont0Resources. The
 * drawable, string, plural and string-array maps stay empty. Each map is built on first read,
 * reused afterwards, and exposed read-only as Map.
 */
package app.moneta.core.designsystem.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@OptIn(InternalResourceApi::class)
internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
    mutableMapOf<String, DrawableResource>()
}

@OptIn(InternalResourceApi::class)
internal val Res.allStringResources: Map<String, StringResource> by lazy {
    mutableMapOf<String, StringResource>()
}

@OptIn(InternalResourceApi::class)
internal val Res.allFontResources: Map<String, FontResource> by lazy {
    // Each put in the collector reads a Res.font property, so the first read of this map also
    // builds every font's lazy FontResource.
    mutableMapOf<String, FontResource>().also { map ->
        _collectCommonMainFont0Resources(map)
    }
}

@OptIn(InternalResourceApi::class)
internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
    mutableMapOf<String, PluralStringResource>()
}

@OptIn(InternalResourceApi::class)
internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
    mutableMapOf<String, StringArrayResource>()
}
