package app.moneta.feature.categories.logic

import app.moneta.core.designsystem.mapping.CategoryVisual
import app.moneta.core.model.category.Category

/**
 * Строка категории: категория, её собственный счёт операций и вид (иконка+цвет,
 * см. [categoryVisualOf] и [CategoriesTree]).
 */
data class CategoryChild(
    val category: Category,
    val operationCount: Int,
    val visual: CategoryVisual,
)
