package app.moneta.feature.operations.feed

/**
 * Готовая лента для отображения. [anchorIndex] — позиция якоря, к которой экран прокручивает ленту.
 */
data class FeedTimeline(
    val items: List<FeedItem>,
    val anchorIndex: Int,
)
