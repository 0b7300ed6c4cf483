package app.moneta.core.analytics.report

import app.moneta.core.model.category.CategoryId

/**
 * Изменение по одной категории с необязательной подсказкой.
 *
 * @property hint подсказка к изменению или `null`, если её нет.
 */
data class CategoryDelta(
    val categoryId: CategoryId,
    val delta: Delta,
    val hint: DeltaHint?,
)
