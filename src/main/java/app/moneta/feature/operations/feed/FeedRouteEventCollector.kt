/*
 * Turns feed events into snackbars. showMessage launches a coroutine in the given scope that hands
 * one event to a collector. The collector shows a short snackbar with an undo action for a skip
 * and a plain one for a message. Because showSnackbar suspends until the snackbar goes away, the
 * launched coroutine waits for the result, not the caller.
 */
package app.moneta.feature.operations.feed

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/** Показывает событие ленты: пропуск с возможностью вернуть или сообщение. */
private class FeedRouteEventCollector(
    private val snackbar: SnackbarHostState,
    private val viewModel: OperationsFeedViewModel,
) : FlowCollector<FeedEvent> {
    override suspend fun emit(value: FeedEvent) {
        when (value) {
            is FeedEvent.Skipped -> {
                val result =
                    snackbar.showSnackbar(
                        message = "Пропущено",
                        actionLabel = "Вернуть",
                        duration = SnackbarDuration.Short,
                    )
                // Only tapping the undo action calls unskip with the skipped key; a timeout or
                // dismissal leaves the skip in place.
                if (result == SnackbarResult.ActionPerformed) viewModel.unskip(value.key)
            }
            is FeedEvent.Message -> snackbar.showSnackbar(value.text)
        }
    }
}

/** Показывает событие ленты [event] в [scope]: снекбар ставится в очередь хоста. */
internal fun SnackbarHostState.showMessage(
    scope: CoroutineScope,
    viewModel: OperationsFeedViewModel,
    event: FeedEvent,
) {
    scope.launch { FeedRouteEventCollector(this@showMessage, viewModel).emit(event) }
}
