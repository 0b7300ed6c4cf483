/*
 * Category fields validated at construction.
 */
package app.moneta.core.model.category

import app.moneta.core.model.common.DomainException

data class CategoryInput(
    val parentId: CategoryId?,
    val name: String,
    val kind: CategoryKind,
    val archived: Boolean,
    val color: Int?,
    val icon: String?
) {
    init {
        // Whitespace-only names also fail, since trim runs before the empty check.
        if (name.trim().isEmpty()) {
            throw DomainException.InvalidInput("Category name must not be blank")
        }
    }
}
