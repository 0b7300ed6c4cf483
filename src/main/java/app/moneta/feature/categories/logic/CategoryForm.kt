package app.moneta.feature.categories.logic

import app.moneta.core.model.category.Category
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.category.CategoryInput
import app.moneta.core.model.category.CategoryKind

/**
 * Validation for the category create / edit form.
 *
 * Beyond the required name, the form enforces:
 *  - a category cannot be its own parent;
 *  - a chosen parent must exist and be a top-level, non-system category of the same
 *    [CategoryKind] (or of [CategoryKind.BOTH]), unless it is the parent the category already had.
 */
data class CategoryForm(
    val name: String = "",
    val kind: CategoryKind = CategoryKind.EXPENSE,
    val parentId: CategoryId? = null,
    val colorIndex: Int = 0,
    val icon: String? = null,
    val archived: Boolean = false,
) {
    /**
     * Validates the form. [categories] is the full current list, used to resolve the selected
     * parent. [editing] is the id of the category being edited, or `null` while creating one.
     * [originalParentId] is the parent the edited category already had: choosing that same parent
     * again skips the parent rule.
     */
    fun validate(
        categories: List<Category>,
        editing: CategoryId? = null,
        originalParentId: CategoryId? = null,
    ): CategoryFormResult {
        // A blank name is checked first, so it is reported even when the parent is also invalid.
        if (name.isBlank()) return CategoryFormResult.Invalid(CategoryFormError.NoName)
        val parentRef = parentId
        if (parentRef != null) {
            // This runs before the lookup, so a self-reference gives ParentIsSelf rather than
            // ParentNotAllowed.
            if (parentRef == editing) return CategoryFormResult.Invalid(CategoryFormError.ParentIsSelf)
            val parent = categories.firstOrNull { it.id == parentRef }
            // A missing parent is rejected even when unchanged, but an unchanged parent skips
            // isAllowedParent, so it may have become nested, system or of another kind.
            val unchangedParent = parentRef == originalParentId
            if (parent == null || (!unchangedParent && !isAllowedParent(parent, kind))) {
                return CategoryFormResult.Invalid(CategoryFormError.ParentNotAllowed)
            }
        }
        // For example, name " Food " is saved as "Food", and colorIndex 9 becomes 7 and -2 becomes
        // 0.
        return CategoryFormResult.Valid(
            CategoryInput(
                parentId = parentRef,
                name = name.trim(),
                kind = kind,
                archived = archived,
                // Color is stored only for a top-level category.
                color = if (parentRef == null) colorIndex.coerceIn(0, CATEGORY_COLOR_SLOTS - 1) else null,
                icon = icon,
            ),
        )
    }

    companion object {
        /**
         * Whether [parent] may be the parent of a category of [kind]: it must be top-level,
         * non-system and of the same kind (or of [CategoryKind.BOTH]). Used by [validate] and by
         * [parentCandidates].
         */
        fun isAllowedParent(parent: Category, kind: CategoryKind): Boolean =
            parent.parentId == null && !parent.isSystem &&
                (parent.kind == kind || parent.kind == CategoryKind.BOTH)

        /**
         * The categories a category may be nested under: the non-archived categories allowed by
         * [isAllowedParent] for [kind], excluding the category being edited ([editing]), sorted by
         * name (case-insensitive). [keep] is always included, even when it would otherwise be
         * filtered out.
         */
        fun parentCandidates(
            categories: List<Category>,
            kind: CategoryKind,
            editing: CategoryId?,
            keep: CategoryId? = null,
        ): List<Category> {
            // keep passes even if archived or equal to editing. sortedBy is stable, so names equal
            // ignoring case keep their input order.
            return categories
                .filter { it.id == keep || (
                    !it.archived &&
                    it.id != editing &&
                    isAllowedParent(it, kind)
                ) }
                .sortedBy { it.name.lowercase() }
        }
    }
}
