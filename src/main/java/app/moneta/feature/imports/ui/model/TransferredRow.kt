package app.moneta.feature.imports.ui.model

/**
 * One row of the «Перенесено» list: the entity title, the count of new records (null when the row
 * has no count, as for the rates history) and an optional note with the other counters.
 */
data class TransferredRow(
    val title: String,
    val count: String?,
    val note: String?,
)
