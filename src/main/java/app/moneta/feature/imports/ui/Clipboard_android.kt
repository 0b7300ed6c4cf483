/*
 * Reads plain text from the Compose clipboard on Android.
 */
package app.moneta.feature.imports.ui

import androidx.compose.ui.platform.Clipboard

/**
 * Only item 0 is read, and no clip, no items or no text gives null.
 */
suspend fun Clipboard.readPlainText(): String? = getClipEntry()?.clipData?.let { clip ->
    if (clip.itemCount == 0) null else clip.getItemAt(0).text?.toString()
}
