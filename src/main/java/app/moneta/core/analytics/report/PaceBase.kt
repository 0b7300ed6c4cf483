package app.moneta.core.analytics.report

/**
 * Base line the pace curve is compared against.
 *
 * [PREVIOUS_MONTH] — the previous calendar month.
 * [AVERAGE_3] — the average cumulative-spend curve across up to 3
 * previous months.
 */
enum class PaceBase {
    PREVIOUS_MONTH,
    /**
     * This may average fewer than three months when history is shorter.
     */
    AVERAGE_3,
}
