/*
 * Same as CategoryAllToggleA: it wraps the view model as a (CategoryId) -> Unit value and forwards
 * every id to toggle.
 */
package app.moneta.feature.operations.picker

import app.moneta.core.model.category.CategoryId

/**
 * Передаёт выбранную категорию в переключатель `CategoryAllViewModel.toggle`.
 */
private class CategoryAllToggleB(private val viewModel: CategoryAllViewModel) : (CategoryId) -> Unit {
    override fun invoke(id: CategoryId) = viewModel.toggle(id)
}
