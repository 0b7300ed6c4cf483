package app.moneta.feature.budget.state

import app.moneta.core.model.category.CategoryId

/**
 * Заголовок группы в списке «Распределения». Идентичность — id группы.
 */
data class AllocateGroupHeader(val categoryId: CategoryId, val name: String) : AllocateItem
