/*
 * One skipped-item line, whose count is held as a String.
 */
package app.moneta.feature.imports.ui.model

data class SkippedRow(val text: String, val count: String)
