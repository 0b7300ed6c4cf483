package app.moneta.core.analytics.report

/** How an envelope's spent share of its allocation compares with the elapsed share of the month. */
public enum class PaceStatus {
    /** Spent ratio within [PACE_EVEN_TOLERANCE] of the elapsed fraction. */
    EVEN,

    /** Spent ratio meaningfully above the elapsed fraction. */
    FASTER,

    /** Spent ratio meaningfully below the elapsed fraction. */
    SLOWER,

    /** Nothing allocated — a ratio has no meaning; the spend row is all there is. */
    NO_ALLOCATION,
}
