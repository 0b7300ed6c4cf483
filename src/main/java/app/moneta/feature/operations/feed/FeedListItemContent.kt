/*
 * Draws one feed entry by branching on its FeedItem subtype and wiring the row's actions to the
 * callbacks passed in. Anchor rows launch a list scroll in the supplied scope. Future and posted
 * operation rows sit inside a swipe-to-delete wrapper and open by operation id. Recurring rows
 * instead record their key in the openedKey state and offer skip and post only when actionable.
 * Action lambdas are wrapped in remember so a row keeps the same instance while its keys stay
 * equal.
 */
package app.moneta.feature.operations.feed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.lazy.LazyListState
import app.moneta.core.designsystem.component.ListHeader
import app.moneta.core.designsystem.component.OperationRow
import app.moneta.core.designsystem.component.PlannedOperationRow
import app.moneta.core.model.operation.OperationId
import app.moneta.core.model.recurring.OccurrenceKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Рисует строку ленты по типу: шапка, якорь, будущая операция, операция или повтор. */
@Composable
internal fun FeedListItem(
    item: FeedItem,
    scope: CoroutineScope,
    listState: LazyListState,
    onSkip: (OccurrenceKey) -> Unit,
    onPost: (OccurrenceKey) -> Unit,
    onDelete: (OperationId) -> Unit,
    openedKey: MutableState<String?>,
    onOpen: (OperationId) -> Unit,
) {
    when (item) {
        is FeedItem.Header -> {
            ListHeader(item.title)
        }
        is FeedItem.Anchor -> {
            // The scroll targets item 0; remember keyed on scope and listState reuses the same
            // lambda until either of them changes.
            val onAnchor: () -> Unit = remember(scope, listState) { { scope.launch { listState.scrollToAnchor(0) } } }
            AnchorButton(item.title, onAnchor)
        }
        is FeedItem.Future -> {
            val row = item.row
            // Keying on row as well as onDelete means a changed row yields a lambda carrying the
            // new operationId instead of a stale one.
            val onDeleteRow = remember(onDelete, row) { { onDelete(row.operationId) } }
            SwipeToDelete(enabled = true, onDelete = onDeleteRow) {
                // Future rows pass no skip or post handlers, so only opening and swipe-deleting
                // apply to them.
                PlannedOperationRow(
                    title = row.title,
                    subtitle = row.subtitle,
                    icon = row.icon,
                    badge = row.badge,
                    amount = row.amount,
                    onClick = { onOpen(row.operationId) },
                    onSkip = null,
                    onPost = null,
                    amountKind = row.amountKind,
                )
            }
        }
        is FeedItem.Operation -> {
            val row = item.row
            val onDeleteRow = remember(onDelete, row) { { onDelete(row.operationId) } }
            SwipeToDelete(enabled = true, onDelete = onDeleteRow) {
                OperationRow(
                    title = row.title,
                    subtitle = row.subtitle,
                    avatar = row.avatar,
                    amount = row.accountAmount,
                    amountKind = row.amountKind,
                    onClick = { onOpen(row.operationId) },
                    secondaryAmount = row.secondary,
                    secondaryPrefix = row.secondaryPrefix,
                    subtitleIcon = row.subtitleIcon,
                    tags = row.tags,
                )
            }
        }
        is FeedItem.Recurring -> {
            val row = item.row
            // Opening a recurring row writes item.key into the caller-supplied openedKey state
            // rather than calling onOpen.
            val onOpenClick = remember(item) { { openedKey.value = item.key } }
            val onSkipClick =
                if (row.actionable) {
                    remember(onSkip, row) { { onSkip(row.key) } }
                } else {
                    null
                }
            val onPostClick =
                if (row.actionable) {
                    remember(onPost, row) { { onPost(row.key) } }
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
