package app.moneta.feature.imports.ui

import androidx.compose.ui.platform.Clipboard

/**
 * Reads plain text from the clipboard, trims it and passes it to [onTokenTextChange].
 * A failed read, a `null` result or blank text leaves the field unchanged.
 */
internal suspend fun pasteTokenFromClipboard(
    clipboard: Clipboard,
    onTokenTextChange: (String) -> Unit,
) {
    // Trimming before the emptiness check makes whitespace-only text count as blank.
    val pastedText = runCatching { clipboard.readPlainText() }.getOrNull()?.trim()
    if (!pastedText.isNullOrEmpty()) onTokenTextChange(pastedText)
}
