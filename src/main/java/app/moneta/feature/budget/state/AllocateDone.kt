package app.moneta.feature.budget.state

import app.moneta.core.model.category.CategoryId

/**
 * Что делает «Готово» в строке «Распределения»: не последняя строка → перейти к следующей,
 * последняя (или строка не найдена) → скрыть клавиатуру.
 */
sealed interface AllocateDone {

    /**
     * Next names the row after the focused one, never the focused row itself.
     */
    data class Next(val id: CategoryId) : AllocateDone

    data object HideKeypad : AllocateDone
}
