package app.moneta.feature.operations.feed

/** Тип строки в ленте для переиспользования слотов. */
private class FeedListItemContentType(
    private val contentType: (FeedItem) -> Any?,
    private val items: List<FeedItem>,
) : (Int) -> Any? {
    /**
     * Rows with equal content types can reuse each other's compositions.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
