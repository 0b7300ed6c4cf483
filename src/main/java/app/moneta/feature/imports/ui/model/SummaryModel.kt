package app.moneta.feature.imports.ui.model

/**
 * Сводка импорта: перенесённое, итог и группы пропущенного, уведомления.
 */
data class SummaryModel(
    val transferred: List<TransferredRow>,
    val skippedTotal: String,
    val skipped: List<SkippedGroup>,
    val notices: List<SummaryNotice>,
)
