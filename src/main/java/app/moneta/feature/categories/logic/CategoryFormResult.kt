/*
 * Holds validate's outcome: Valid carries the trimmed CategoryInput to save, while Invalid carries
 * only the first rule that failed.
 */
package app.moneta.feature.categories.logic

import app.moneta.core.model.category.CategoryInput

/** Outcome of [CategoryForm.validate]. */
sealed interface CategoryFormResult {
    data class Valid(val input: CategoryInput) : CategoryFormResult
    data class Invalid(val error: CategoryFormError) : CategoryFormResult
}
