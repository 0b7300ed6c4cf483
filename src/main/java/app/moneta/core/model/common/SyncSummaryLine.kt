package app.moneta.core.model.common

/** A rendered sync status line with an optional [icon] and its [tone]. */
public data class SyncSummaryLine(
    val text: String,
    val icon: String?,
    val tone: RowTone,
)
