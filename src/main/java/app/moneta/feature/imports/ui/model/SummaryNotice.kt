package app.moneta.feature.imports.ui.model

/**
 * One entry of the «Обратите внимание» list of the import summary.
 */
data class SummaryNotice(val kind: NoticeKind, val text: String)
