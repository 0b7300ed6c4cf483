package app.moneta.core.rates

/** A snapshot of progress for a run of chunk downloads. */
public data class HistoryProgress(val doneChunks: Int, val totalChunks: Int)
