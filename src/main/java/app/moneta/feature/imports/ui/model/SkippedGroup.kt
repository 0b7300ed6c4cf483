/*
 * A titled group of skipped-item rows, listed in SummaryModel.skipped.
 */
package app.moneta.feature.imports.ui.model

data class SkippedGroup(val title: String, val rows: List<SkippedRow>)
