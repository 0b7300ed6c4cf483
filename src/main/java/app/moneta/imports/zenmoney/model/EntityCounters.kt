/*
 * Tallies outcome counts, all defaulting to zero, with skips counted per SkipReason.
 */
package app.moneta.imports.zenmoney.model

data class EntityCounters(
    val created: Int = 0,
    val updated: Int = 0,
    val unchanged: Int = 0,
    val deletedHere: Int = 0,
    /** Разбивка пропусков по причинам. */
    val skipped: Map<SkipReason, Int> = emptyMap(),
)
