/*
 * One date's group in the feed: its date, formatted header and rows.
 */
package app.moneta.feature.operations.feed

import kotlinx.datetime.LocalDate

data class FeedDay(
    val date: LocalDate,
    /** Formatted group header. */
    val header: String,
    val rows: List<FeedRow>,
)
