package app.moneta.feature.operations.feed

import androidx.compose.foundation.lazy.LazyListState

/** Прокручивает ленту к позиции якоря. */
internal suspend fun LazyListState.scrollToAnchor(anchorIndex: Int) {
    // The caller reads the anchor at call time, so the latest index is used.
    animateScrollToItem(anchorIndex)
}
