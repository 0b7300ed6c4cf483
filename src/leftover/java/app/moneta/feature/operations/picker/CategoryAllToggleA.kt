/*
 * Wraps a CategoryAllViewModel as a plain (CategoryId) -> Unit value, so a caller holding only
 * that callback can toggle categories.
 */
package app.moneta.feature.operations.picker

import app.moneta.core.model.category.CategoryId

/**
 * Передаёт выбранную категорию в переключатель `CategoryAllViewModel.toggle`.
 */
private class CategoryAllToggleA(private val viewModel: CategoryAllViewModel) : (CategoryId) -> Unit {
    override fun invoke(id: CategoryId) = viewModel.toggle(id)
}
