package app.moneta.feature.backup.ui

import androidx.compose.runtime.Composable

import app.moneta.feature.backup.settings.ThemeMode

// Lets the user pick the app theme.
@Composable
fun ThemeSheet(
    selected: ThemeMode,
    onSelect: (ThemeMode) -> Unit,
    onDismiss: () -> Unit,
) {
    // List order is the order shown; each mode is paired with its label.
    val options = listOf(
        ThemeMode.System to "Системная",
        ThemeMode.Light to "Светлая",
        ThemeMode.Dark to "Тёмная",
    )
    // With hint set to null, no hint text is passed to the sheet.
    OptionSheet(
        title = "Тема",
        hint = null,
        options = options,
        selected = selected,
        onSelect = onSelect,
        onDismiss = onDismiss,
    )
}
