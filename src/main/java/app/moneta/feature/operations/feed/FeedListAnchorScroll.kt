package app.moneta.feature.operations.feed

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

/** Прокручивает ленту к позиции якоря. */
private suspend fun feedListAnchorScroll(
    listState: LazyListState,
    anchorIndex: State<Int>,
) {
    // Reads the anchor at call time, so the latest index is used.
    listState.animateScrollToItem(anchorIndex.value)
}
