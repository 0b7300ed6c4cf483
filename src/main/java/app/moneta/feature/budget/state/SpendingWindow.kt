package app.moneta.feature.budget.state

/**
 * The spending window: a renderable prefix whose size grows [PAGE_SIZE] at a time via "Show more".
 */
internal object SpendingWindow {
    /**
     * Growth per "Show more": a window of 100 becomes 200 after one tap, and take() tolerates
     * limits past the list's size.
     */
    const val PAGE_SIZE = 100

    /** The renderable prefix of [items] a [limit] display window covers. */
    fun <T> shown(
        items: List<T>,
        limit: Int,
    ): List<T> = items.take(limit)

    /** Whether anything lies past the current [limit] — i.e. whether "Show more" should render. */
    fun hasMore(
        size: Int,
        limit: Int,
    ): Boolean = size > limit

    /** The grown display window after one "Show more". */
    fun nextLimit(limit: Int): Int = limit + PAGE_SIZE
}
