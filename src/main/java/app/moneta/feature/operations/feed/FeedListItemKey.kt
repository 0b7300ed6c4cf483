/*
 * Turns a per-item key function into an index lookup over the captured list.
 */
package app.moneta.feature.operations.feed

/** Стабильный ключ позиции в ленте. */
private class FeedListItemKey(
    private val key: (FeedItem) -> Any?,
    private val items: List<FeedItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
