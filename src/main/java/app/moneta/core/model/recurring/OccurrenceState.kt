package app.moneta.core.model.recurring

/** How an occurrence of a recurring operation was handled. */
enum class OccurrenceState {
    /**
     * Declaration order fixes each constant's ordinal and compareTo result, so reordering changes
     * them.
     */
    POSTED,
    SKIPPED,
}
