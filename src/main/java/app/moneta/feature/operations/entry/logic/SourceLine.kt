package app.moneta.feature.operations.entry.logic

/**
 * A provenance line under the entry's amount row. `rateAm` marks the rate hint; `resetText`, when
 * set, is the label of the line's reset action.
 */
data class SourceLine(
    val icon: String,
    val text: String,
    val rateAm: Boolean = false,
    val resetText: String? = null,
)
