package app.moneta.feature.categories.logic

import app.moneta.core.designsystem.mapping.CategoryVisual
import app.moneta.core.model.category.Category

/** A top-level category together with its direct children, operation count, subtitle and visual. */
data class CategoryGroup(
    val parent: Category,
    val children: List<CategoryChild>,
    val operationCount: Int,
    val subtitle: String,
    val visual: CategoryVisual,
)
