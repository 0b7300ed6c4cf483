package app.moneta.feature.imports.ui

/** Callbacks the import-flow step composables invoke. Every callback defaults to a no-op. */
class ImportActions(
    val onClose: () -> Unit = {},
    val onBackToToken: () -> Unit = {},
    val onStartWithToken: (String) -> Unit = {},
    val onUseSavedToken: () -> Unit = {},
    val onForgetToken: () -> Unit = {},
    val onToggleRule: (String) -> Unit = {},
    val onSetAllRules: (Boolean) -> Unit = {},
    val onStartImport: () -> Unit = {},
    val onRetry: () -> Unit = {},
    val onFinish: () -> Unit = {},
)
