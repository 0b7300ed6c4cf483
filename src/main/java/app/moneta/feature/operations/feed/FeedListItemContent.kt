package app.moneta.feature.operations.feed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.lazy.LazyListState
import app.moneta.core.designsystem.component.ListHeader
import app.moneta.core.designsystem.component.PlannedOperationRow
import app.moneta.core.model.recurring.RecurringOperationId
import kotlinx.coroutines.CoroutineScope

/** Рисует строку ленты по типу: шапка, якорь, будущая операция, операция или повтор. */
@Composable
private fun FeedListItemContent(
    index: Int,
    items: List<FeedItem>,
    scope: CoroutineScope,
    listState: LazyListState,
    onSkip: (RecurringOperationId) -> Unit,
    onPost: (RecurringOperationId) -> Unit,
    onDelete: (String) -> Unit,
    openedKey: MutableState<String?>,
    onOpen: (FeedItem.Operation) -> Unit,
) {
    // Index must be within items, otherwise the lookup throws.
    when (val item = items[index]) {
        is FeedItem.Header -> {
            ListHeader(item.title)
        }
        is FeedItem.Anchor -> {
            // Remembered per scope and list state, so recomposition keeps the same handler.
            val onAnchor = remember(scope, listState) { anchorScrollAction(scope, listState) }
            AnchorButton(item.title, onAnchor)
        }
        is FeedItem.Future -> {
            val row = item.row
            // Recreated when onDelete or row changes, so a swipe deletes the current row.
            val onDeleteKey = remember(onDelete, row) { deleteFutureAction(onDelete, row) }
            SwipeToDelete(enabled = true, onDelete = onDeleteKey) {
                futureSwipeContent(row, onOpen)
            }
        }
        is FeedItem.Operation -> {
            val row = item.row
            // Recreated when onDelete or row changes, so a swipe deletes the current row.
            val onDeleteKey = remember(onDelete, row) { deleteOperationAction(onDelete, row) }
            SwipeToDelete(enabled = true, onDelete = onDeleteKey) {
                operationSwipeContent(row, onOpen)
            }
        }
        is FeedItem.Recurring -> {
            val row = item.row
            // Remembered per item, so recomposition reuses the click handler.
            val onOpenClick = remember(item) { recurringOpenAction(item, openedKey) }
            val onSkipClick =
                if (row.actionable) {
                    remember(onSkip, row) { skipAction(onSkip, row) }
                } else {
                    null
                }
            val onPostClick =
                if (row.actionable) {
                    remember(onPost, row) { postAction(onPost, row) }
                } else {
                    null
                }
            PlannedOperationRow(
                title = row.title,
                subtitle = row.subtitle,
                icon = row.icon,
                badge = row.badge,
                amount = row.amount,
                onClick = onOpenClick,
                onSkip = onSkipClick,
                onPost = onPostClick,
                amountKind = row.amountKind,
            )
        }
    }
}
