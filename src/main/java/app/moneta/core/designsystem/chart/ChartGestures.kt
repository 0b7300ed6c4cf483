package app.moneta.core.designsystem.chart

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Reports scrub positions of a single pointer. With [holdToStart] the scrub
 * begins only once the pointer has been held for the long-press timeout;
 * otherwise it begins on the first down.
 *
 * [onMove] receives x in the component's own coordinates. [onEnd] fires once a
 * started scrub ends, including on cancellation.
 */
fun Modifier.scrubGestures(
    key: Any,
    holdToStart: Boolean,
    onMove: (x: Float) -> Unit,
    onEnd: () -> Unit,
): Modifier =
    pointerInput(key, holdToStart) {
        awaitEachGesture {
            // requireUnconsumed = false lets a scrub start even when a child has already consumed
            // the down.
            val down = awaitFirstDown(requireUnconsumed = false)
            var x = down.position.x
            // withTimeoutOrNull gives null only when the hold outlasts the long-press timeout; the
            // early return yields Unit, so held is false.
            val held =
                !holdToStart ||
                    withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                        while (true) {
                            val event = awaitPointerEvent()
                            val change = event.changes.firstOrNull { it.id == down.id }
                            change?.let { x = it.position.x }
                            // Lifting, losing the pointer to another consumer or moving
                            // past touch slop before the timeout abandons the gesture.
                            if (
                                change == null ||
                                !change.pressed ||
                                change.isConsumed ||
                                (change.position - down.position).getDistance() >
                                viewConfiguration.touchSlop
                            ) {
                                return@withTimeoutOrNull
                            }
                        }
                    } == null
            if (held) {
                // Reports where the pointer rested when the scrub began, which can differ slightly
                // from the down point.
                onMove(x)
                // A held scrub owns its changes on the Main pass; otherwise it watches
                // on Final and yields to anything that consumed them.
                val watch = if (holdToStart) PointerEventPass.Main else PointerEventPass.Final
                try {
                    while (true) {
                        val event = awaitPointerEvent(watch)
                        val change = event.changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) break
                        // Consuming on Main keeps ancestors that handle the event later from also
                        // reacting to the drag.
                        if (holdToStart) change.consume() else if (change.isConsumed) break
                        onMove(change.position.x)
                    }
                } finally {
                    // finally runs on break and on coroutine cancellation alike, so onEnd fires
                    // after every started scrub.
                    onEnd()
                }
            }
        }
    }
