package app.moneta.feature.imports.ui.model

/** The progress the import screen shows, derived from ImportUiState. */
data class ProgressModel(
    /** The title of the current phase. */
    val title: String,
    /** 0..1 — the progress of the operation scan. */
    val fraction: Float?,
    /** The same progress as a whole percentage. */
    val percent: Int?,
    /** "3 139 из 7 067" — the running counter, when there is one. */
    val counter: String?,
    val steps: List<ProgressStep>,
    /** Whether the rules notice shows. */
    val showRulesNotice: Boolean,
)
