/*
 * Models the operations feed screen as either a loading state or a content snapshot holding
 * filter, chips, menus and timeline.
 */
package app.moneta.feature.operations.feed

/** Лента операций: state of the operations feed. */
sealed interface FeedUiState {
    data object Loading : FeedUiState

    /**
     * hasMore stays false unless the caller sets it.
     */
    data class Content(
        val filter: FeedFilter,
        val chips: FeedChips,
        val menus: FeedMenus,
        val timeline: FeedTimeline,
        val isEmpty: Boolean,
        val emptyTitle: String,
        val hasMore: Boolean = false,
    ) : FeedUiState
}
