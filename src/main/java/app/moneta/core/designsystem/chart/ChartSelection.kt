package app.moneta.core.designsystem.chart

import androidx.compose.foundation.focusable
import androidx.compose.foundation.ScrollState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription

/**
 * Выбор точки графика по индексу для экранных читалок и клавиатуры: описание выбранной точки
 * уходит в `stateDescription`, действия «Предыдущий»/«Следующий» и стрелки влево/вправо
 * переключают выбор через [onIndex].
 */
fun Modifier.indexSelection(
    count: Int,
    index: Int?,
    describe: (Int) -> String,
    onIndex: (Int) -> Unit,
): Modifier {
    // With no points the modifier adds no semantics, no key handling and no focus.
    if (count == 0) return this
    // без выбора оба направления начинают с последней точки
    fun step(delta: Int): Boolean {
        val next = (index ?: count) + delta
        val clamped = if (index != null || delta <= 0) next else count - 1
        // Returns false at either end or when nothing would change, so the action reports failure
        // and the arrow key passes on.
        if (clamped !in 0 until count || clamped == index) return false
        onIndex(clamped)
        return true
    }
    return semantics {
        // Without a selection no state description is set.
        if (index != null) stateDescription = describe(index)
        customActions =
            listOf(
                CustomAccessibilityAction("Предыдущий") { step(-1) },
                CustomAccessibilityAction("Следующий") { step(1) },
            )
    }.onPreviewKeyEvent { event ->
        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
        // true только для обработанных Left/Right — остальные клавиши идут дальше
        when (event.key) {
            Key.DirectionLeft -> step(-1)
            Key.DirectionRight -> step(1)
            else -> false
        }
    }
        // фокус нужен, чтобы слой получал нажатия клавиш
        .focusable()
}

/**
 * Подкручивает горизонтальный [ScrollState] ровно настолько, чтобы отрезок [left..right] (пиксели
 * внутри содержимого, в тех же единицах что [ScrollState.value]) попал в видимую область шириной
 * [viewportPx].
 */
suspend fun ScrollState.reveal(
    left: Float,
    right: Float,
    viewportPx: Float,
) {
    // If the segment is wider than the viewport, its left edge wins. Targets truncate to whole
    // pixels.
    if (left < value) animateScrollTo(left.toInt())
    else if (right > value + viewportPx) animateScrollTo((right - viewportPx).toInt())
}
