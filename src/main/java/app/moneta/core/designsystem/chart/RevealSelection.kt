package app.moneta.core.designsystem.chart

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

/**
 * Scrolls the point at [selected] into view, keeping [LineGeometry.insetPx] on each side of it,
 * then clears [stepped].
 */
internal suspend fun revealSelection(
    geometry: LineGeometry,
    selected: Int,
    scrollState: ScrollState,
    viewportPx: Float,
    stepped: MutableState<Int?>,
) {
    // The window is the marker ± insetPx: x 300 with inset 16 gives 284 to 316.
    val markerX = geometry.x(selected)
    scrollState.reveal(
        markerX - geometry.insetPx,
        geometry.insetPx + markerX,
        viewportPx,
    )
    stepped.value = null
}
