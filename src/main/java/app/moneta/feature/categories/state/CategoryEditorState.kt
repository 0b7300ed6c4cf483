/*
 * The editor screen is always exactly one of three cases: loading, not found, or ready with a form
 * plus flags that control edit mode and the delete options.
 */
package app.moneta.feature.categories.state

import app.moneta.core.model.category.Category
import app.moneta.feature.categories.logic.CategoryForm

sealed interface CategoryEditorState {
    data object Loading : CategoryEditorState
    data object NotFound : CategoryEditorState

    data class Ready(
        val form: CategoryForm,
        val isEdit: Boolean,
        val parents: List<Category>,
        val hasChildren: Boolean,
        val canDelete: Boolean,
        val canOfferDelete: Boolean,
    ) : CategoryEditorState
}
